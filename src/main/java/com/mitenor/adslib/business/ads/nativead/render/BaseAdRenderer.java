/*
 * Shared base for native ad renderers: each renderer owns one FrameLayout container sized from the
 * item's width and height. show fills the container through the subclass's renderInto and reports
 * exposure, and hide clears the container and reports closing. A click on the container notifies
 * the listener and then opens the item's click URL in SelfBrowser. Listener callbacks run only
 * once both a listener and an attached ad view are set.
 */
package com.mitenor.adslib.business.ads.nativead.render;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mitenor.adslib.business.ads.nativead.NativeExpressAdView;
import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.mitenor.adslib.business.ads.nativead.contract.AdRendererContract;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.ViewUtils;

import java.lang.ref.WeakReference;

public abstract class BaseAdRenderer<T extends NativeAdModels.AdItem>
        implements AdRendererContract<T> {

    /**
     * Held weakly; subclasses take their context from the container instead.
     */
    protected WeakReference<Context> contextRef;
    protected T adData;
    protected FrameLayout container;
    protected AdListener listener;
    protected NativeExpressAdView adView;

    public BaseAdRenderer(Context context, T adData) {
        this.contextRef = new WeakReference<>(context);
        this.adData = adData;
        this.container = new FrameLayout(context);
        // The size can be a layout constant such as MATCH_PARENT as well as a pixel count, as
        // AdLoader passes.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adData.size.width, adData.size.height);
        this.container.setLayoutParams(lp);
        // The tag icon is a 30 × 15 dp box pinned to the top-right corner.
        int width = DensityUtils.dpToPx(context, 30);
        int height = DensityUtils.dpToPx(context, 15);
        ImageView tagIcon = new ImageView(context);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, height);
        imageParams.gravity = Gravity.TOP | Gravity.RIGHT;
        tagIcon.setLayoutParams(imageParams);
        tagIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        tagIcon.setImageBitmap(adData.bitmap);
        this.container.addView(tagIcon);
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener && null != adView){
                    listener.onAdClicked(adView);
                }

                // The URL opens even when no listener or view is set.
                SelfBrowser.launchUrl(v.getContext(), adData.clickUrl);
            }
        });
    }

    @Override
    public void show() {
        // The container is rendered first and exposure is reported afterwards, so the listener
        // sees a filled view.
        renderInto(getContainer(), adData);
        if(null != listener && null != adView){
            listener.onAdExposed(adView);
        }
    }

    @Override
    public void renderInto(ViewGroup viewContainer, T adData) {
        // Subclasses call this first. Clearing the container keeps repeated renders from stacking
        // layouts, and making it visible undoes an earlier hide.
        ViewUtils.setVisibility(this.container, View.VISIBLE);
        this.container.removeAllViews();
    }

    @Override
    public void setAdView(NativeExpressAdView adView) {
        this.adView = adView;
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewGroup getContainer() {
        return this.container;
    }

    @Override
    public void hide() {
        // The content views are dropped along with hiding, so showing again means building them
        // anew through renderInto.
        this.container.removeAllViews();

        ViewUtils.setVisibility(this.container, View.GONE);
        if(null != listener && null != adView){
            listener.onAdClosed(adView);
        }
    }
}
