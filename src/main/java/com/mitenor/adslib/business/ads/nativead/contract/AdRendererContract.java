/*
 * Renders one native ad item of type T into a container view, shows or hides it, and reports
 * through an AdListener.
 */
package com.mitenor.adslib.business.ads.nativead.contract;

import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.nativead.NativeExpressAdView;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;

public interface AdRendererContract<T extends NativeAdModels.AdItem> {
    void show();

    void renderInto(ViewGroup container, T adData);

    void setAdView(NativeExpressAdView adView);

    void setListener(AdListener listener);

    ViewGroup getContainer();

    void hide();
}
