/*
 * Wraps a BannerAdCreator in a FrameLayout so a banner can be placed like any view. The
 * constructor checks its inputs, builds the creator held as an ExitView, adds the creator's view
 * as a child and sizes itself from the given Point. Start, stop and every setter then forward to
 * that one held object.
 */
package com.mitenor.adslib.business.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.business.ads.exitview.ExitView;
import com.mitenor.adslib.business.ads.exitview.ExitViewListener;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.error.AdsConfigException;

public class BannerView extends FrameLayout {

    /**
     * Assigned only in the constructor; each public method below delegates to it.
     */
    private ExitView adManager;

    /**
     * @param adSize width and height used for this view's layout params
     */
    public BannerView(Activity activity, String adId, Point adSize) {
        // The aid is read from AdIdStore for this activity, not passed by the caller; the private
        // constructor rejects it if empty.
        this(activity, AdIdStore.getAid(activity), adId, adSize);
    }

    private BannerView(Activity activity, String aid, String adId, Point adSize) {
        super(activity);
        // Checks run in this order and the first failure throws AdsConfigException, so a null
        // activity is reported before a bad id or a null size.
        if (activity == null) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("activity") + ".this error happen in BannerView Constructor Method");
        } else if (StringUtils.isEmpty(aid)) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("aid") + ".this error happen in BannerView Constructor Method");
        } else if (StringUtils.isEmpty(adId)) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("sid") + ".this error happen in BannerView Constructor Method");
        } else if (adSize == null) {
            throw new AdsConfigException(StringUtils.invalidParamMessage("adSize") + ".this error happen in BannerView Constructor Method");
        }
        adManager = new BannerAdCreator(activity, aid, adId);
        addView(adManager.getView());
        // adSize.x may be a LayoutParams constant such as MATCH_PARENT, which is what
        // BannerSizes.computeAdSize returns.
        setLayoutParams(new ViewGroup.LayoutParams(adSize.x, adSize.y));
    }

    public void start() {
        adManager.show();
    }

    public void stop() {
        adManager.destroy();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setADListener(ExitViewListener adListener) {
        adManager.setListener(adListener);
    }

    public void setInterval(int time) {
        adManager.setInterval(time);
    }

    public void setRefresh(int refresh) {
        adManager.setRefresh(refresh);
    }

    public void setShowClose(boolean closeVisible) {
        adManager.setCloseable(closeVisible);
    }
}
