/*
 * Lists the callbacks an exit view uses to report exposure, clicks, leaving the app, closing,
 * opening, and errors carried as AdError.
 */
package com.mitenor.adslib.business.ads.exitview;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;

/**
 * Customized View event response notification interface
 *
 */
public interface ExitViewListener {
    void onExposure();

    void onClicked();

    void onLeftApplication();

    void onClosed();

    void onOpened();

    void onError(AdError adError);
}
