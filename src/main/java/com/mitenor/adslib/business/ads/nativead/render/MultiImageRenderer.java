/*
 * Lays out a multi-image ad as a title above a row of equal-width images and sends one final
 * callback once every image has finished. The renderer itself is the ImageDisplayer for each
 * image, so the counters are shared across all loads. pendingCount starts at imageCount − 1 and
 * drops on each success, and loadedCount counts failures. When every image succeeds the listener
 * gets onImageLoaded; when any image fails it gets error 5008 for each failure and onRenderSuccess
 * once the last image finishes.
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

import java.util.List;

/**
 * 多图视展现形式
 */
public class MultiImageRenderer
        extends BaseAdRenderer<NativeAdModels.MultiImageAd> implements ImageDisplayer {

    /**
     * The number of URLs in the item, fixed at construction.
     */
    private int imageCount = 0;
    /**
     * Reaches −1 exactly when every image has succeeded; with 3 images it starts at 2.
     */
    private int pendingCount = 0;
    /**
     * Despite its name this counts failures only.
     */
    private int loadedCount = 0;

    public MultiImageRenderer(Context context, NativeAdModels.MultiImageAd multiImageAd) {
        super(context, multiImageAd);

        this.imageCount = multiImageAd.imageUrls.size();
        this.pendingCount = this.imageCount - 1;
    }

    private ImageView createImageView(Context context, int offsetPixel, String url, boolean end){
        ImageView image = new ImageView(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // Every image but the last gets an 8 dp right margin, so the gaps fall only between
        // images.
        if(!end){
            params.setMargins(0, 0, offsetPixel, 0);
        }
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Passing this renderer means every image reports to the same report and showOn below.
        ImageManager.display(url, image, this);
        return image;
    }

    @Override
    public void renderInto(ViewGroup viewContainer, NativeAdModels.MultiImageAd multiImageAd) {
        super.renderInto(viewContainer, multiImageAd);

        Context context = super.container.getContext();

        LinearLayout layout = new LinearLayout(context);
        FrameLayout.LayoutParams wrapper = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.gravity = Gravity.CENTER;
        layout.setLayoutParams(wrapper);
        layout.setOrientation(LinearLayout.VERTICAL);
        super.container.addView(layout);

        int offsetPixel = DensityUtils.dpToPx(context, 8);
        TextView title = new TextView(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // The title and image row share height 1:3, so the title takes a quarter of the space left
        // after its bottom margin.
        params.weight = 1;
        params.setMargins(0, 0, 0, offsetPixel);
        title.setLayoutParams(params);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.parseColor("#292929"));
        float textSizeSp = 14;
        title.setTextSize(textSizeSp);
        title.setText(multiImageAd.title);
        layout.addView(title);

        LinearLayout multiImgLayout = new LinearLayout(context);
        LinearLayout.LayoutParams playoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        playoutParams.weight = 3;
        multiImgLayout.setLayoutParams(playoutParams);
        multiImgLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(multiImgLayout);

        List<String> imgUrls = multiImageAd.imageUrls;
        int size = imgUrls.size();
        boolean end = false;
        for(int i=0; i<size; i++){
            String url = imgUrls.get(i);
            // Only the last index sets end, so only the last image goes without a margin.
            if(i == size - 1){
                end = true;
            }
            ImageView image = createImageView(context, offsetPixel, url, end);
            multiImgLayout.addView(image);
        }
    }

    @Override
    public Bitmap cacheBitmap(String url, Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public void report(String url, int code, String message) {
        // A failure is counted even when no listener is set, so the completion test stays correct
        // if a listener is added later.
        ++loadedCount;

        if(null != listener){
            // 5008：图片加载失败
            listener.onAdError(new AdError(5008,
                    StringUtils.concat(url, message)));

            // Failures plus successes (imageCount - 1 - pendingCount): every image has finished.
            if(loadedCount + imageCount - 1 - pendingCount == imageCount && null != adView){
                listener.onRenderSuccess(adView);
            }
        }
    }

    @Override
    public void showOn(String url, ImageView imageView, Bitmap successData) {
        // Every successful image lowers the count, even when no listener or view is present. When
        // it is the last image and another failed, rendering ends with onRenderSuccess as there.
        --pendingCount;
        // With 3 images and no failures, the third success moves pendingCount from 0 to −1 and
        // sends onImageLoaded. If two succeed and one fails, the counts give 1 + 3 − 1 − 0 = 3,
        // which sends onRenderSuccess.
        if(-1 == pendingCount && null != listener && null != adView){
            listener.onImageLoaded(adView);
        } else if(loadedCount + imageCount - 1 - pendingCount == imageCount && null != listener && null != adView){
            listener.onRenderSuccess(adView);
        }
    }
}
