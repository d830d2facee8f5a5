/*
 * Lays out a single-image ad as the title above one large image. renderInto fills the base
 * container and starts an asynchronous image load. Success sends onImageLoaded, and failure sends
 * error 5008 and then onRenderSuccess, so the listener always gets one closing callback.
 */
package com.mitenor.adslib.business.ads.nativead.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.nativead.model.NativeAdModels;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.StringUtils;

/**
 * 文字上部图片下部视展现形式
 */
public class TextTopImageRenderer
        extends BaseAdRenderer<NativeAdModels.SingleImageAd> {

    public TextTopImageRenderer(Context context, NativeAdModels.SingleImageAd singleImageAd) {
        super(context, singleImageAd);
    }

    @Override
    public void renderInto(ViewGroup viewContainer, NativeAdModels.SingleImageAd singleImageAd) {
        super.renderInto(viewContainer, singleImageAd);
        // The context comes from the container because the base class keeps its own context only
        // weakly.
        Context context = super.container.getContext();

        LinearLayout layout = new LinearLayout(context);
        FrameLayout.LayoutParams wrapper = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.gravity = Gravity.CENTER;
        layout.setLayoutParams(wrapper);
        layout.setOrientation(LinearLayout.VERTICAL);
        super.container.addView(layout);

        // This 8 dp margin below the title is taken out before the weights split the height.
        int offsetPixel = DensityUtils.dpToPx(context, 8);
        TextView title = new TextView(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // With weights 1 and 4 the title gets a fifth of the height left after the margin. For a
        // 200 px container with a 16 px margin, that is 36.8 px for the title and 147.2 px for the
        // image.
        params.weight = 1;
        params.setMargins(0, 0, 0, offsetPixel);
        title.setLayoutParams(params);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.parseColor("#292929"));
        float textSizeSp = 14;
        title.setTextSize(textSizeSp);
        title.setText(singleImageAd.title);
        layout.addView(title);

        ImageView image = new ImageView(context);
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        imageParams.weight = 4;
        image.setLayoutParams(imageParams);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The callbacks may run after renderInto returns, once the image has loaded or failed.
        ImageManager.display(singleImageAd.imageUrl, image, new ImageDisplayer() {
            @Override
            public Bitmap cacheBitmap(String url, Bitmap bitmap) {
                return bitmap;
            }

            @Override
            public void report(String url, int code, String message) {
                // Without a listener the failure is dropped; without an attached view only the
                // error is sent.
                if(null != listener){
                    // 5008：图片加载失败
                    listener.onAdError(new AdError(5008,
                            StringUtils.concat(url, message)));

                    if(null != adView){
                        listener.onRenderSuccess(adView);
                    }
                }
            }

            @Override
            public void showOn(String url, ImageView imageView, Bitmap successData) {
                // onImageLoaded only comes on success, and failure goes through report above.
                if(null != listener && null != adView){
                    listener.onImageLoaded(adView);
                }
            }
        });
        layout.addView(image);
    }
}
