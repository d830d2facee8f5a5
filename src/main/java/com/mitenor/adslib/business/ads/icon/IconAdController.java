/*
 * Runs one self-refreshing icon ad inside a vertical container view. load() checks the activity,
 * the network and the interval, then requests banner-type ads. On success, unless destroy() has
 * run, it fires onOpened, starts a countdown whose end calls load() again, and renders the first
 * ad as an image over a title. destroy() stops the cycle and empties the container, and the closed
 * flag drops answers that arrive late. All outcomes reach the optional IconAdListener.
 */
package com.mitenor.adslib.business.ads.icon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenor.adslib.business.ads.common_ad.AdRequester;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.listener.AbstractAdListener;
import com.mitenor.adslib.business.ads.icon.api.IconAdControl;
import com.mitenor.adslib.business.ads.icon.api.IconAdListener;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.NetworkUtils;
import com.mitenor.adslib.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class IconAdController implements IconAdControl {

    /**
     * Held weakly so the controller does not keep the activity alive; each use re-reads it and
     * stops if it has been collected.
     */
    private WeakReference<Activity> activityRef;
    private LinearLayout container;
    private IconAdListener listener;
    private CountDownTimer countDownTimer;
    /**
     * Set by destroy() and cleared by load(), so an answer that comes after destroy starts nothing.
     */
    private boolean closed;
    private int defaultRefreshSeconds = 30;
    /**
     * Starts at 30 seconds; setRefreshInterval can replace it, and load() checks it.
     */
    private int refreshSeconds = defaultRefreshSeconds;
    private AdBean currentAd;
    private String adId;
    private String slotId;

    public IconAdController(Activity activity, String adId, String sid) {
        activityRef = new WeakReference<Activity>(activity);
        int iconSize = DensityUtils.dpToPx(activity,56);
        container = new LinearLayout(activity);
        // Fixed 56dp wide; height wraps the image plus the title.
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(iconSize, FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerLayoutParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        this.adId = adId;
        this.slotId = sid;
    }

    private void renderAd(final AdBean ad) {
        Activity activity = activityRef.get();

        // Rendering without an activity reports 2002 and adds no views.
        if ( activity == null) {
            if (listener != null) {
                listener.onError(new AdError(2002, "activity be recycled"));
            }
            return;
        }

        if (listener != null) {
            // Exposure is reported once per render, before the image has finished loading.
            listener.onExposure();
        }

        // 渲染Banner图
        int iconSize = DensityUtils.dpToPx(activity, 56);
        ClickTrackingImageView imageView = new ClickTrackingImageView(activity);
        LinearLayout.LayoutParams bannerImageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,iconSize);
        imageView.setLayoutParams(bannerImageLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Only report does work here: an image load failure reaches the listener as 5008 with the
        // url in the message. The bitmap passes through unchanged, and showOn does nothing.
        ImageManager.display(ad.imageUrl, imageView, new ImageDisplayer() {
            @Override
            public Bitmap cacheBitmap(String url, Bitmap bitmap) {
                return bitmap;
            }

            @Override
            public void report(String url, int errorCode, String errorMsg) {
                if (IconAdController.this.listener !=null){
                    IconAdController.this.listener.onError(new AdError(5008, StringUtils.formatMessage(url,errorMsg)));
                }
            }

            @Override
            public void showOn(String url, ImageView imageView, Bitmap bitmap) {
            }
        });

        container.addView(imageView);

        // The listener goes on the container, so taps on the image and on the title both count;
        // each render replaces the previous listener.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IconAdController.this.listener != null) {
                    IconAdController.this.listener.onClicked();
                }
            }
        });

        // 渲染标题
        TextView textView = new TextView(activity);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.setMargins(0, DensityUtils.dpToPx(activity,10), 0, 0);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14);
        textView.setText(ad.title);
        container.addView(textView);
    }

    /**
     * A null or empty list reports 5004 and keeps whatever is already shown.
     */
    private void renderAds(final List<AdBean> ads) {
        if (ads == null || ads.isEmpty()) {
            if (listener != null) {
                listener.onError(new AdError(5004, "no icon ad"));
            }
            return;
        }
        // Only the first ad is shown, even though the banner request asks for up to three.
        currentAd = ads.get(0);
        // Cleared first so each refresh replaces the icon and title instead of stacking more
        // views.
        container.removeAllViews();
        renderAd(currentAd);
    }

    @Override
    public void load() {
        // 判断网络
        Activity activity = activityRef.get();
        // Unlike the checks below, a collected activity ends the call without telling the
        // listener.
        if ( activity == null) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(activity) == false) {
            if (listener != null) {
                listener.onError(new AdError(3001, "Invalid network"));
            }
            return;
        }

        if (refreshSeconds <= 0) {
            if (listener !=null){
                listener.onError(new AdError(4001, "The refresh cannot less than 0"));
            }
            return;
        }

        // Cancels any pending countdown so that a manual load() does not also get a second refresh
        // from the old timer.
        if (countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Cleared here so that load() after destroy() works again.
        closed = false;
        AdRequester.loadDefaultBanner(activity, adId, slotId, new AbstractAdListener() {
            @Override
            public void onSuccess(int requestId, Object data) {
                // The result is cast to a list of AdBean; data of another type throws
                // ClassCastException.
                handleAds(requestId, (List<AdBean>) data);
            }

            @Override
            public void onFailure(int requestId, Throwable throwable, int errorCode, String message) {
                if (IconAdController.this.listener != null) {
                    // Request failures pass through with the code and message from the request
                    // layer.
                    IconAdController.this.listener.onError(new AdError(errorCode,message));
                }
            }

            public void handleAds(int requestId, List<AdBean> adBeans) {
                if (closed) {
                    return;
                }
                if (IconAdController.this.listener != null) {
                    IconAdController.this.listener.onOpened();
                }
                // Ticks are ignored; only the finish matters. With the default 30 the timer runs
                // 30000 ms and then calls load(), so refreshing repeats until destroy() cancels
                // it.
                IconAdController.this.countDownTimer = new CountDownTimer(IconAdController.this.refreshSeconds*1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        IconAdController.this.load();
                    }
                };
                // The timer starts before rendering, so an empty answer that reports 5004 is still
                // retried after the interval.
                IconAdController.this.countDownTimer.start();
                IconAdController.this.renderAds(adBeans);
            }
        });
    }

    /**
     * @param seconds default is 30
     */
    @Override
    public void setRefreshInterval(int seconds) {
        // Not checked here; the value is read when load() runs next. Setting 0 during a countdown
        // makes the next load() report 4001 and start no timer, which stops refreshing.
        refreshSeconds = seconds;
    }

    @Override
    public void setAdListener(IconAdListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void destroy() {
        // The flag is set first so a success already in flight is ignored; the container stays
        // attached to its parent but is left empty.
        closed = true;
        if (listener != null) {
            listener.onClosed();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        container.removeAllViews();
    }
}
