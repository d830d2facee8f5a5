/*
 * A FrameLayout that apps add to their layout to show an icon ad. Its constructor rejects a
 * missing activity, aid or slot id, then hosts the controller's container as its child. load,
 * destroy, listener and refresh calls go straight to that controller.
 */
package com.mitenor.adslib.business.ads.icon;

import android.app.Activity;
import android.widget.FrameLayout;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.icon.api.IconAdControl;
import com.mitenor.adslib.business.ads.icon.api.IconAdListener;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.util.StringUtils;

/**
 *   IconAdView error codes
 *   2002 Activity recycled
 *   3001 Invalid Network
 *   4001 Invalid refresh interval
 *   5004 No Ad while requesting Ads from Server
 *   5008 Fail to obtain image
 */
public class IconAdView extends FrameLayout {

    private IconAdControl controller;
    public IconAdView(final Activity activity, String sid) {
        // The aid comes from AdIdStore, so AdIdStore.setAid must have stored a non-empty value
        // first or construction throws.
        this(activity, AdIdStore.getAid(activity), sid);
    }
    private IconAdView(Activity activity, String aid, String sid) {
        super(activity);
        // Each check throws AdsConfigException naming the missing value, so a bad setup fails at
        // construction and not at load time.
        if (activity == null) {
            throw new AdsConfigException(StringUtils.label("activity")+".this error happen in IconView Constructor Method");
        }

        if (StringUtils.isEmpty(aid)) {
            throw new AdsConfigException(StringUtils.label("aid")+".this error happen in IconView Constructor Method");
        }

        if (StringUtils.isEmpty(sid)) {
            throw new AdsConfigException(StringUtils.label("sid")+".this error happen in IconView Constructor Method");
        }

        controller = new IconAdController(activity, aid, sid);
        // The controller's container is the only child, so everything the ad shows lives inside
        // it.
        addView(controller.getView());

    }


    public void load() {
        this.controller.load();
    }

    public void destroy() {
        this.controller.destroy();
    }

    public void setAdListener(IconAdListener listener) {
        this.controller.setAdListener(listener);
    }

    /**
     * Seconds of 0 or less are not rejected here; the next load reports error 4001.
     */
    public void setRefresh(int seconds) {
        this.controller.setRefreshInterval(seconds);
    }
}
