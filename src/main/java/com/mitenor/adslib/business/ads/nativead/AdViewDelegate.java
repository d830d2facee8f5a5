/*
 * Chooses a renderer for one ad item by its numeric type and forwards the view's calls to it. Type
 * 1 and type 3 are cast to SingleImageAd and type 2 to MultiImageAd, so an item whose class does
 * not match its type fails with a ClassCastException. Any other type leaves the renderer null;
 * every method then does nothing and getView returns null.
 */
package com.mitenor.adslib.business.ads.nativead;

import android.content.Context;
import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.mitenor.adslib.business.ads.nativead.contract.AdRendererContract;
import com.mitenor.adslib.business.ads.nativead.contract.AdViewContract;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;
import com.mitenor.adslib.business.ads.nativead.render.ImageLeftTextRightRenderer;
import com.mitenor.adslib.business.ads.nativead.render.MultiImageRenderer;
import com.mitenor.adslib.business.ads.nativead.render.TextTopImageRenderer;

public class AdViewDelegate<T extends NativeAdModels.AdItem> implements AdViewContract {

    /**
     * Null when the item's type is not 1, 2 or 3.
     */
    private AdRendererContract renderer;

    public AdViewDelegate(Context context, T adItem) {
        int type = adItem.getType();

        if(1 == type){
            renderer = new ImageLeftTextRightRenderer(context,
                    (NativeAdModels.SingleImageAd) adItem);
        }else if(2 == type){
            renderer = new MultiImageRenderer(context,
                    (NativeAdModels.MultiImageAd) adItem);
        }else if(3 == type){
            renderer = new TextTopImageRenderer(context,
                    (NativeAdModels.SingleImageAd) adItem);
        }
    }

    @Override
    public void destroy() {
        if(null != renderer){
            renderer.show();
        }
    }

    @Override
    public void attachView(NativeExpressAdView adView) {
        if(null != renderer){
            // Without this call the renderer has no view to pass, so it skips its click, exposure,
            // image and close callbacks.
            renderer.setAdView(adView);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        if(null != renderer){
            renderer.setListener(listener);
        }
    }

    @Override
    public ViewGroup getView() {
        // This is the renderer's own container, so the view gets the same object that the renderer
        // later fills and clears.
        return null == renderer ? null : renderer.getContainer();
    }

    @Override
    public void hide() {
        if(null != renderer){
            renderer.hide();
        }
    }
}
