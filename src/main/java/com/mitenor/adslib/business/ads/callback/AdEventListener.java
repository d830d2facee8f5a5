/*
 * Events of one splash ad, from load through countdown to close, skip or click. onLoaded receives
 * an AdError and onCountdown the milliseconds left.
 */
package com.mitenor.adslib.business.ads.callback;

import android.view.View;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;

/**
 * Splash ad callbacks, fired by SplashAdPresenterImpl.
 */
public interface AdEventListener {
    void onLoaded(AdError error);

    void onClose();

    void onSkip();

    void onShow();

    void onClick(View view);

    void onCountdown(long millisUntilFinished);

    void onError();
}
