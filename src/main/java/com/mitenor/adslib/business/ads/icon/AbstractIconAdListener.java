/*
 * Base icon ad listener whose click, close, exposure and left-app callbacks each only write a log
 * line. Callbacks not given a body here, such as onError and onOpened, are left to subclasses.
 */
package com.mitenor.adslib.business.ads.icon;

import com.mitenor.adslib.business.ads.icon.api.IconAdListener;
import com.mitenor.adslib.business.logging.AdLog;

public abstract class AbstractIconAdListener implements IconAdListener {
    @Override
    public void onClicked() {
        AdLog.log("On IconAD clicked");
    }

    @Override
    public void onClosed() {
        AdLog.log("On IconAD closed");
    }

    @Override
    public void onExposure() {
        AdLog.log("On IconAD Exposured");
    }

    @Override
    public void onLeftApplication() {
        AdLog.log("On IconAD left app");
    }
}
