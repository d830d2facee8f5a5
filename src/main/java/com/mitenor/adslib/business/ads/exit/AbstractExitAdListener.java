/*
 * Provides an AdEventListener whose loaded, clicked, exposed and left-app callbacks, plus the
 * extra onAdClicked2, each only write one line through AdLog, so subclasses can override just the
 * callbacks they need.
 */
package com.mitenor.adslib.business.ads.exit;

import com.mitenor.adslib.business.ads.listener.AdEventListener;
import com.mitenor.adslib.business.logging.AdLog;

/**
 * 退出广告监听的默认实现, 各回调仅打印日志
 */
public abstract class AbstractExitAdListener implements AdEventListener {

    @Override
    public void onAdLoaded() {
        AdLog.log("ON ExitAD Opened");
    }

    @Override
    public void onAdClicked() {
        AdLog.log("ON ExitAD Exposure");
    }

    public void onAdClicked2() {
        AdLog.log("ON ExitAD Clicked");
    }

    @Override
    public void onAdExposed() {
        AdLog.log("ON ExitAD LeftApplication");
    }

    @Override
    public void onAdLeftApp() {
        AdLog.log("ON ExitAD Closed");
    }
}
