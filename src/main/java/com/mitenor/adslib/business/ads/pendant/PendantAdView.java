/*
 * Builds an overlay ad inside a FrameLayout and reports its lifecycle to a SplashInteractListener.
 * reportEvent checks the context and size, fires onOpened, rebuilds the container's children for
 * the given type, then passes the container to the listener through onAdInteract and fires
 * onExposure. destroy clears and hides the same container, and a later reportEvent can fill and
 * show it again. onClick uses the view tag to tell the close button from a click on the ad. The
 * context is held weakly, so once it has been collected reportEvent fails with error 2002.
 */
package com.mitenor.adslib.business.ads.pendant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.ads.pendant.view.SplashInteractListener;
import com.mitenor.adslib.business.ads.pendant.view.SplashViewCallback;
import com.mitenor.adslib.business.widget.GifMovieView;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.util.BitmapUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.util.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * pendant : show over the top of a view for show some advertising
 *
 */

public class PendantAdView implements View.OnClickListener, SplashViewCallback {


    /**
     * A weak reference, so this object does not keep the context alive; reportEvent checks it for
     * null before building anything.
     */
    private WeakReference<Context> contextRef;
    private String adId;
    private String slotId;

    private SplashInteractListener listener;

    /**
     * Created once in the constructor and reused; each reportEvent clears it and fills it again.
     */
    private FrameLayout container;

    public PendantAdView(Context context, String adId, String slotId) {
        contextRef = new WeakReference<>(context);
        this.adId = adId;
        this.slotId = slotId;
        container = new FrameLayout(context);
        // WRAP_CONTENT makes the container take the size of its children, such as the gif sized to
        // adSize.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
    }

    /**
     * Used only for the CORNER type. It stacks three views on top of the empty gif: a full-size
     * image, a 15dp close button at the top right, and a 30x15dp ad tag at the bottom right.
     * Because FrameLayout draws children in the order they are added, the close button and the tag
     * appear above the image.
     */
    private void buildContent(Context context) {
        ImageView content = new ImageView(context);
        FrameLayout.LayoutParams cLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cLayout.gravity = Gravity.CENTER;
        content.setLayoutParams(cLayout);
        content.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageManager.display("http://img4.imgtn.bdimg.com/it/u=714624164,1707887834&fm=27&gp=0.jpg", content, new ImageDisplayer() {
            @Override
            public void showOn(String url, ImageView view, Bitmap bitmap) {
            }

            @Override
            public void report(String url, int errorCode, String msg) {
                // The listener is read when the failure arrives, so a listener set after show
                // still receives it.
                if (listener != null) {
                    listener.onError(new AdError(5008, StringUtils.buildErrorMessage(url, msg)));
                }
            }

            @Override
            public Bitmap cacheBitmap(String url, Bitmap bitmap) {
                return bitmap;
            }
        });
        container.addView(content);

        int close_size_px = DensityUtils.dp2px(context, 15);
        ImageView close = new ImageView(context);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(close_size_px, close_size_px);
        clp.gravity = Gravity.RIGHT | Gravity.TOP;
        close.setLayoutParams(clp);
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        close.setImageBitmap(BitmapUtil.loadAsset(context, "images/ic_black_close.png"));
        // onClick checks for tag 100 to recognise the close button; changing the tag here requires
        // the same change in onClick.
        close.setTag(100);
        // The close button has its own click listener, so a tap on it goes to destroy instead of
        // counting as an ad click.
        close.setOnClickListener(this);
        container.addView(close);

        int tag_w = DensityUtils.dp2px(context, 30);
        int tag_h = DensityUtils.dp2px(context, 15);
        ImageView tag = new ImageView(context);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(tag_w, tag_h);
        tlp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        tag.setLayoutParams(tlp);
        tag.setScaleType(ImageView.ScaleType.FIT_XY);
        tag.setImageBitmap(BitmapUtil.loadAsset(context, "images/ic_black_tag_ad.png"));
        // The tag, image and gif have no click listeners, so taps on them reach the container and
        // are reported as onClicked.
        container.addView(tag);

    }

    @Override
    public void destroy() {
        // Clearing and hiding the container, rather than discarding it, lets a later reportEvent
        // show it again; onClosed fires on every call, even if nothing was shown.
        container.removeAllViews();
        ViewUtils.setVisibility(container, View.GONE);
        if (listener != null) {
            listener.onClosed();
        }
    }

/*
* type: one of Type.PENDANT,Type.CORNER,Type.FLOW
* adSize: the point object,it include content's w and h.
* */
    @Override
    public void reportEvent(final int type, Point adSize) {
        // Context and adSize are checked before onOpened, so a call failing either check never
        // fires onOpened.
        Context context = contextRef.get();
        if (context == null) {

            if (listener != null) {
                // No views are touched, so the container stays as it was.
                listener.onError(new AdError(2002, "context be recycled"));
            }

            return;
        }

        if (adSize == null) {


            if (listener != null) {
                listener.onError(new AdError(4001, StringUtils.invalidParamMessage("adSize")));
            }
            return;

        }


        if (listener != null) {
            listener.onOpened();
        }

        ViewUtils.setVisibility(container, View.VISIBLE);
        // Removing the old children stops repeated calls from stacking views on top of one
        // another.
        container.removeAllViews();
        // The container's click listener turns any tap that is not on the close button into
        // onClicked.
        container.setOnClickListener(this);


        GifMovieView gif = new GifMovieView(context);
        // adSize.x and adSize.y are used directly as pixel width and height; Point(300, 200) gives
        // a 300x200px view centred in the container.
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(adSize.x, adSize.y);
        glp.gravity = Gravity.CENTER;
        gif.setLayoutParams(glp);
        container.addView(gif);

        try {

            if (type == PendantAd.Type.PENDANT) {
                gif.setGifSource(context.getAssets().open("images/gif_pendant.gif"));
            } else if (type == PendantAd.Type.CORNER) {

                // CORNER sets no gif source; the image content built by buildContent covers the
                // empty gif view.
                buildContent(context);

            } else if (type == PendantAd.Type.FLOW) {

                gif.setGifSource(context.getAssets().open("images/gif_flow.gif"));

            } else {
                // This runs after onOpened, and the empty gif view stays in the container.
                if (listener != null) {
                    listener.onError(new AdError(4001, "type must be one of PendantAd.Type.PENDANT,PendantAd.Type.CORNER,PendantAd.Type.FLOW"));
                }
                return;
            }


        } catch (IOException e) {
            // A missing asset reports 2002 and returns before onAdInteract, after onOpened has
            // already fired.
            e.printStackTrace();

            if (listener != null) {
                listener.onError(new AdError(2002, "onCreateView error"));
            }
            return;
        }

        if (listener != null) {
            // The caller gets the container through onAdInteract and must attach it; this class
            // never adds it to a window.
            listener.onAdInteract(type, container);
            // Fires immediately after onAdInteract returns, whether or not the caller has attached
            // the container yet.
            listener.onExposure();
        }
    }

    @Override
    public void setListener(SplashInteractListener listener) {
        // Every callback site checks for null, so events that occur before a listener is set are
        // dropped.
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the close button carries tag 100; the container has no tag, so a tap on it takes
        // the else branch.
        Object tagObj = v.getTag();
        if (tagObj instanceof Integer && (Integer) tagObj == 100) {
            destroy();
        } else {
            if (listener != null) {
                listener.onClicked();
            }

        }
    }
}
