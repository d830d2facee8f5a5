package com.mitenor.adslib.business.ads.interstitial;

import android.app.Activity;

import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.util.DensityUtils;

/**
 * Sizes of the interstitial: style 1 for landscape ads (width 1 to 2 times the height), style 2
 * for portrait ads (width 0.5 to 1 times the height). The content is fitted into the area the
 * request asks for, 0.8 of the screen width by 0.5 of its height, keeping the ad's ratio.
 */
public class AdSizeHelper {

    public static boolean isFirstSize(int adWidth, int adHeight) {
        if (adWidth <= 0 || adHeight <= 0) {
            return false;
        }
        double ratio = ((double) adWidth) / adHeight;
        return ratio >= 1 && ratio <= 2;
    }

    public static boolean isSecondSize(int adWidth, int adHeight) {
        if (adWidth <= 0 || adHeight <= 0) {
            return false;
        }
        double ratio = ((double) adWidth) / adHeight;
        return ratio >= 0.5 && ratio < 1;
    }

    /**
     * Returns null when the ad or the screen has no size.
     */
    public static Point calculateSize(Activity activity, int adWidth, int adHeight) {
        int maxWidth = (int) (DensityUtils.getScreenWidth(activity) * 0.8);
        int maxHeight = (int) (DensityUtils.getScreenHeight(activity) * 0.5);
        if (adWidth <= 0 || adHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        // For example, a 600x500 ad in a 864x960 area is width-bound: 864x720.
        if ((long) adWidth * maxHeight >= (long) adHeight * maxWidth) {
            return new Point(maxWidth, maxWidth * adHeight / adWidth);
        }
        return new Point(maxHeight * adWidth / adHeight, maxHeight);
    }
}
