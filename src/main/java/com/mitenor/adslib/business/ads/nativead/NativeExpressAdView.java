/*
 * Gives an ad a FrameLayout that an app can add to its own layout. The delegate picks a renderer
 * for the item, and the renderer's container becomes this view's only child. hide and destroy are
 * forwarded to the delegate.
 */
package com.mitenor.adslib.business.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.mitenor.adslib.business.ads.nativead.contract.AdViewContract;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;

/**
 * 信息流广告动态添加到ViewGroup上的View
 */
public class NativeExpressAdView extends FrameLayout {

    private AdViewContract delegate;

    public NativeExpressAdView(Context context, AttributeSet attrs,
                               NativeAdModels.AdItem item, AdListener listener) {
        super(context, attrs);

        // The delegate's view only exists after this, so the delegate must be built before
        // addView.
        delegate = new AdViewDelegate<>(context, item);
        delegate.setListener(listener);
        addView(delegate.getView());
    }

    public NativeExpressAdView(Context context, NativeAdModels.AdItem item, AdListener listener) {
        super(context);

        delegate = new AdViewDelegate<>(context, item);
        delegate.setListener(listener);
        // Once attached, the renderer can name this view in its listener callbacks, which it skips
        // while no view is attached.
        delegate.attachView(this);
        addView(delegate.getView());
    }

    public void destroy(){
        delegate.destroy();
    }

    public void hide(){
        delegate.hide();
    }
}
