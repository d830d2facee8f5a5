/*
 * Base listener for banner ads whose four callbacks each just send a fixed message to AdLog.log;
 * being abstract, it is used through subclasses, which inherit this logging for any callback they
 * do not override.
 */
package com.mitenor.adslib.business.ads.banner;

import com.mitenor.adslib.business.ads.exitview.ExitViewListener;
import com.mitenor.adslib.business.logging.AdLog;

public abstract class BannerAdListenerAdapter implements ExitViewListener {
    @Override
    public void onClicked() {
        AdLog.log("On BannerAD Clicked");
    }

    @Override
    public void onClosed() {
        AdLog.log("On BannerAD Closed");
    }

    @Override
    public void onExposure() {
        AdLog.log("On BannerAD Exposured");
    }

    @Override
    public void onLeftApplication() {
        AdLog.log("On BannerAD AdLeftApplication");
    }
}
