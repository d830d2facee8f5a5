package com.mitenor.adslib.business.ads.pendant;

import android.content.Context;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.ads.pendant.view.SplashInteractListener;
import com.mitenor.adslib.business.ads.pendant.view.SplashViewCallback;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.util.StringUtils;

/**
 * show pendant (贴片)
 *
 */

public class PendantAd {
    /**
     * Only these values are accepted by show. Any other value makes the view report error 4001 and
     * call neither onAdInteract nor onExposure.
     */
    public static class Type {
        public static final int PENDANT = 100;
        public static final int CORNER = 101;
        public static final int FLOW = 102;

    }

    private SplashViewCallback pendantView;

    /**
     * constructor
     *
     * @param context
     * @param sid     slot id
     */
    public PendantAd(Context context, String sid) {
        // The ad id comes from AdIdStore. If it is empty, the private constructor throws.
        this(context, AdIdStore.getAid(context), sid);
    }

    /**
     * @param context
     * @param aid     ad id
     * @param sid     slot id
     */
    private PendantAd(Context context, String aid, String sid) {

        // Every check throws AdsConfigException, so a constructed PendantAd always holds a view.
        if (context == null) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("context") + ".this error happen in PendantAd Constructor Method");
        }

        if (StringUtils.isEmpty(aid)) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("aid") + ".this error happen in PendantAd Constructor Method");
        }

        if (StringUtils.isEmpty(sid)) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("sid") + ".this error happen in PendantAd Constructor Method");
        }

        pendantView = new PendantAdView(context, aid, sid);

    }

    /**
     * hide pendant
     */
    public void hide() {
        // Clears and hides the views and fires onAdClosed. A later show rebuilds the content.
        pendantView.destroy();
    }

    /**
     * show pendant
     *
     * @param type     {@link Type}
     * @param adSize   w and h
     */
    public void show(final int type, Point adSize) {
        // adSize.x and adSize.y are used directly as pixel width and height.
        pendantView.reportEvent(type, adSize);
    }

    /**
     * set interact with ad view
     *
     * @param listener
     */
    public void setListener(SplashInteractListener listener) {
        pendantView.setListener(listener);
    }

}
