/*
 * Passes every call to an InterstitialAdImpl behind the InterstitialAdController interface. The
 * impl is built in the constructor from the activity, the ad id from AdIdStore and sid. reload
 * loads the ad, show or showPopupAd presents it, and destroy ends it through onClosed; the
 * listener receives the events.
 */
package com.mitenor.adslib.business.ads.interstitial;

import android.app.Activity;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;

/**
 * 插屏广告: shown as a dialog (show) or as a popup (showPopupAd) once reload() has loaded it.
 */
public class InterstitialAd {

    /**
     * Set only in the constructor, so it is never null afterwards.
     */
    private InterstitialAdController controller;

    public InterstitialAd(Activity activity, String sid) {
        // The ad id comes from AdIdStore, as for the other ad types.
        controller = new InterstitialAdImpl(activity, AdIdStore.getAid(activity), sid);
    }

    public void setAdListener(InterstitialAdListener listener) {
        controller.setAdListener(listener);
    }

    public void setInterval(int msecs) {
        controller.setInterval(msecs);
    }

    public void reload() {
        controller.reload();
    }

    public void show() {
        controller.show();
    }

    public void showPopupAd() {
        controller.showPopupAd();
    }

    public void dismissPopupAd() {
        controller.dismissPopupAd();
    }

    /**
     * Maps to the controller's onClosed, since the controller has no separate destroy.
     */
    public void destroy() {
        controller.onClosed();
    }

    public interface InterstitialAdController {
        void setAdListener(InterstitialAdListener listener);

        void setInterval(int msecs);

        void show();

        void showPopupAd();

        void dismissPopupAd();

        void reload();

        void onClosed();
    }

    /**
     * Receives the interstitial's events, from loading through showing, dismissal, click and
     * download.
     */
    public interface InterstitialAdListener {
        void onAdFailed(AdError error);

        void onAdLoaded();

        void onAdReady();

        void onAdShown();

        void onAdDismissed();

        void onAdClicked();

        void onAdDownload();
    }
}
