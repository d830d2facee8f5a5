/*
 * Holds a NativeExpressAdView in its own ViewGroup, passes events to an AdListener, and can hide
 * or destroy it.
 */
package com.mitenor.adslib.business.ads.nativead.contract;

import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.nativead.NativeExpressAdView;

public interface AdViewContract {
    void destroy();

    void attachView(NativeExpressAdView adView);

    void setListener(AdListener listener);

    ViewGroup getView();

    void hide();
}
