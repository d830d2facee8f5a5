/*
 * Receives the result of a native express ad load, either the list of loaded views or an error. It
 * then receives events for each view: click, exposure, close, render success and image load.
 */
package com.mitenor.adslib.business.ads.nativead.contract;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.nativead.NativeExpressAdView;

import java.util.List;

/**
 * Native express ad callbacks.
 */
public interface AdListener {
    void onAdLoaded(List<NativeExpressAdView> adViews);

    void onAdError(AdError error);

    void onAdClicked(NativeExpressAdView adView);

    void onAdExposed(NativeExpressAdView adView);

    void onAdClosed(NativeExpressAdView adView);

    void onRenderSuccess(NativeExpressAdView adView);

    void onImageLoaded(NativeExpressAdView adView);
}
