/*
 * Lays out a single-image ad as a row with the image on the left and the title on the right.
 * renderInto fills the base container, starts an asynchronous load for the image and reports the
 * outcome. Success sends onImageLoaded, and failure sends error 5008 and then onRenderSuccess, so
 * either way the listener hears once that rendering has ended.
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
 * 单图大展左边图右边文字展现形式
 */
public class ImageLeftTextRightRenderer
        extends BaseAdRenderer<NativeAdModels.SingleImageAd> {

    public ImageLeftTextRightRenderer(Context context, NativeAdModels.SingleImageAd singleImageAd) {
        super(context, singleImageAd);
    }

    @Override
    public void renderInto(ViewGroup viewContainer, NativeAdModels.SingleImageAd singleImageAd) {
        super.renderInto(viewContainer, singleImageAd);

        // The context comes from the container because the base class keeps its own context only
        // weakly.
        Context context = super.container.getContext();

        // The row fills the whole container, whose size was fixed in the base constructor.
        LinearLayout layout = new LinearLayout(context);
        FrameLayout.LayoutParams wrapper = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.gravity = Gravity.CENTER;
        layout.setLayoutParams(wrapper);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        super.container.addView(layout);

        ImageView image = new ImageView(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // With weights 1 and 2, the image gets a third of the row and the title the other two
        // thirds, less an 8 dp margin; for 300 px that is 300 minus the margin, split 1:2.
        params.weight = 1;
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The load runs outside this method, so the callbacks below can arrive after renderInto
        // has returned.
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
                // onImageLoaded is only sent for a success; failure goes through report above.
                if(null != listener && null != adView){
                    listener.onImageLoaded(adView);
                }
            }
        });
        layout.addView(image);

        TextView title = new TextView(context);
        int offsetPixel = DensityUtils.dpToPx(context, 8);
        params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 2;
        params.setMargins(offsetPixel, 0, 0 , 0);
        title.setLayoutParams(params);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.parseColor("#292929"));
        // setTextSize with one argument reads the value as sp.
        float textSizeSp = 14;
        title.setTextSize(textSizeSp);
        title.setText(singleImageAd.title);
        layout.addView(title);
    }
}
