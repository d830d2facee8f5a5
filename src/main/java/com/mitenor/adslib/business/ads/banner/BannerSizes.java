/*
 * Sizing helpers for banners: one derives a full-width size from the ad's dimensions, the other
 * tests that those dimensions are wide enough.
 */
package com.mitenor.adslib.business.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;

public class BannerSizes {

    /**
     * Scales the ad height to the screen width, keeping the adWidth:adHeight ratio.
     */
    public static Point computeAdSize(Activity context, int adWidth, int adHeight) {
        // Multiplying before dividing keeps integer precision: screen width 1080 with a 640x100 ad
        // gives 1080*100/640 = 168, the fraction dropped; adWidth 0 throws ArithmeticException.
        int realHeight = DensityUtils.getScreenWidth(context) * adHeight / adWidth;
        return new Point(ViewGroup.LayoutParams.MATCH_PARENT, realHeight);
    }

    public static boolean hasValidAspectRatio(int adWidth, int adHeight) {
        if (adWidth == 0 || adHeight == 0) {
            return false;
        }
        double ratio = ((double) adWidth) * 1 / adHeight;
        // Width over height must reach 1.5: 600x300 gives 2.0 and passes, 300x250 gives 1.2 and
        // fails.
        if (ratio < 1.5) {
            return false;
        } else {
            return true;
        }
    }

}
