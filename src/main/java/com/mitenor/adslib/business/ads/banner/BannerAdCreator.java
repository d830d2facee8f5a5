/*
 * Builds a banner ad view inside one FrameLayout and keeps refreshing it. show() checks the
 * activity, the network and the refresh interval, then asks AdRequester.loadBanner for ads. The
 * answer goes to handleLoadSuccess, which may first download an image to learn its size.
 * startCountDown then checks the aspect ratio, arms a CountDownTimer whose finish calls show()
 * again, and has makeContentView build either a single banner or an AutoViewFlipper carousel.
 * Several fields are shared across these steps: retryCount carries over between retries, closed
 * stops late answers, refreshTimer is the one live timer, and adBeans lets clicks map a view index
 * back to its ad; destroy() tears all of this down.
 */
package com.mitenor.adslib.business.ads.banner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.image.loader.ImageTask;
import com.mitenor.adslib.util.BitmapUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.NetworkUtils;
import com.mitenor.adslib.util.SelectorDrawableUtil;
import com.mitenor.adslib.util.ShapeUtil;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.util.UrlOpener;
import com.mitenor.adslib.util.ViewUtils;
import com.mitenor.adslib.business.ads.exitview.ExitView;
import com.mitenor.adslib.business.ads.exitview.ExitViewListener;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.AdRequester;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.ads.common_ad.listener.AbstractAdListener;
import com.mitenor.adslib.business.ads.splash.SplashActionType;
import com.mitenor.adslib.business.browser.BrowserWebView;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.business.browser.TouchTrackingWebView;
import com.mitenor.adslib.business.click.AdStatsReporter;
import com.mitenor.adslib.business.click.ClickEventHandler;
import com.mitenor.adslib.business.click.UrlReporter;
import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.widget.AutoViewFlipper;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;
import com.mitenor.adslib.business.widget.PageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 持有SDK展示视图, 实现Banner功能
 */
public class BannerAdCreator implements ImageDisplayer, ExitView, AutoViewFlipper.OnItemClickListener, AutoViewFlipper.FlipListener {

    /**
     * 广告展示视图的容器
     */
    private FrameLayout container;

    /**
     * 是否显示关闭按钮
     */
    private boolean showCloseButton = true;
    /**
     * placementId and adSlot go unchanged into the request and into every AdStatsReporter call;
     * adSlot is also saved through AdIdStore.setBannerSid when an answer arrives.
     */
    private String placementId;
    private String adSlot;
    /**
     * Held weakly, so each step that needs the activity reads it again and gives up when it is
     * gone: show() returns silently, while the view-building steps report AdError 2002.
     */
    private WeakReference<Activity> activityRef;
    private ExitViewListener listener;
    /**
     * At most one timer is live: show(), startCountDown and destroy() each cancel and null the old
     * one before anything else can start a new one.
     */
    private CountDownTimer refreshTimer;
    /**
     * Set by destroy() and cleared by show(), so an answer that comes after a close builds nothing.
     */
    private boolean closed;
    /**
     * In seconds; startCountDown multiplies by 1000, so 30 gives a 30000 ms timer.
     */
    private int defaultRefreshInterval = 30;
    /**
     * 广告展示视图刷新的时间间隔
     */
    private int refreshInterval = defaultRefreshInterval;
    /**
     * Replaced in makeContentView with the list that was just drawn; showSingleBanner reads index
     * 0 and onItemClick reads the clicked index, so clicks always resolve against the last built
     * view.
     */
    private List<AdBean> adBeans;
    private TouchTrackingWebView singleWebView;
    /**
     * Holds only the carousel's HTML pages; carousel image views are not kept here and need no
     * release.
     */
    private List<TouchTrackingWebView> webViews;
    private AutoViewFlipper flipper;

    /**
     * retryCount counts rejected answers in a row and is reset to 0 only when a size passes the
     * aspect check. With maxRetryCount 3, the 1st, 2nd and 3rd rejections call show() again, and
     * the 4th reports AdError 2002 instead.
     */
    private int maxRetryCount = 3;
    private int retryCount = 0;
    /**
     * Passed unchanged to AutoViewFlipper.setInterval when a carousel is built; setInterval below
     * only replaces it with a positive value.
     */
    private int flipInterval = 6000;

    /**
     * Only the full-size container is made here; nothing is requested until show() is called, and
     * getView() returns this same container across every refresh.
     */
    public BannerAdCreator(final Activity activity, final String placementId, final String adSlot) {
        activityRef = new WeakReference<>(activity);
        container = new FrameLayout(activity);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        this.placementId = placementId;
        this.adSlot = adSlot;

    }


    /**
     * Builds the grey rounded pill that sits at the bottom centre of the container, with a
     * PageIndicator centred inside it and bound to the flipper so it follows the current page.
     */
    private RelativeLayout buildIndicatorLayout(Activity activity, AutoViewFlipper flipper) {
        RelativeLayout parent = new RelativeLayout(activity);
        // 底部指示器容器
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        backgroundLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        parent.setLayoutParams(backgroundLayoutParams);
        int padH = DensityUtils.dpToPx(activity, 10);
        int padV = DensityUtils.dpToPx(activity, 2);
        parent.setPadding(padH, padV, padH, padV);
        ViewUtils.setBackground(parent, ShapeUtil.createRounded(DensityUtils.dpToPx(activity, 8), Color.parseColor("#989898")));

        PageIndicator indicator = new PageIndicator(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        indicator.setLayoutParams(layoutParams);
        parent.addView(indicator);
        Bitmap selectedBmp = BitmapUtil.loadAsset(activity, "images/indicator_selected.png");
        Bitmap unSelectedBmp = BitmapUtil.loadAsset(activity, "images/indicator_unselected_solid_gray.png");

        // Both dot bitmaps are scaled to the same 6 dp square, so selected and unselected dots
        // line up.
        int length = DensityUtils.dpToPx(activity, 6);
        selectedBmp = BitmapUtil.scale(selectedBmp, length, length, true);

        unSelectedBmp = BitmapUtil.scale(unSelectedBmp, length, length, true);
        BitmapDrawable unselected = new BitmapDrawable(activity.getResources(), unSelectedBmp);
        BitmapDrawable selected = new BitmapDrawable(activity.getResources(), selectedBmp);
        indicator.setIndicator(SelectorDrawableUtil.createSelector(unselected, selected, selected, selected));
        indicator.setIndicatorMargin(DensityUtils.dpToPx(activity, 10));
        indicator.setAutoViewFlipper(flipper);
        return parent;
    }

    /**
     * 给SDK展示的WebView设置数据
     */
    private TouchTrackingWebView buildWebView(final Activity activity, final AdBean bean) {
        // Builds one carousel page. The ad's HTML is loaded with a null base URL, and any link the
        // page opens is routed by the ad's interactionType.
        TouchTrackingWebView webView = new TouchTrackingWebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL(null, bean.html, "text/html", "utf-8", null);
        webView.setOnPageLoadListener(new BrowserWebView.PageLoadListener() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For ACTION_OPEN_BROWSER the link opens in SelfBrowser; for ACTION_OPEN_APP it
                // goes to UrlOpener and then listener.onClosed(). Both branches return true, so
                // the WebView itself does not navigate. Any other type returns false and the page
                // loads the link in place.
                int interactionType = bean.interactionType;
                AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl shouldOverrideUrlLoading: interaction_type=" + interactionType);
                if (SplashActionType.ACTION_OPEN_BROWSER == interactionType) {
                    //打开内置浏览器
                    SelfBrowser.launchWithUrl(view.getContext(), 3, url, bean);
                    return true;
                } else if (SplashActionType.ACTION_OPEN_APP == interactionType) {
                    //打开系统浏览器
                    UrlOpener.openUrl(view.getContext(), url);
                    //通知监听者
                    if (null != listener) {
                        listener.onClosed();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

        });

        return webView;
    }

    /**
     * 创建图片广告的视图
     */
    private ClickTrackingImageView buildImageView(Activity activity) {
        // FIT_XY stretches the image to fill the page, so the ad's aspect ratio only holds if the
        // flipper was sized to it.
        ClickTrackingImageView imageView = new ClickTrackingImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;

    }

    /**
     * Builds the carousel. makeContentView has already cleared the container, but the old flipper
     * and web views are still referenced, so they are stopped and released here before new ones
     * are made.
     */
    private void showMultiBanner(final int width, final int height) {
        final Activity activity = activityRef.get();
        if (null == activity) {
            if (null != listener) {
                listener.onError(new AdError(2002, "activity be recycled"));
            }
            return;
        }
        if (null != listener) {
            listener.onLeftApplication();
        }
        if (null == webViews) {
            webViews = new ArrayList<>();
        }
        // 清理上一次的轮播视图
        if (null != webViews) {
            // Stop the old flipper first so it no longer rotates pages that are about to be
            // released.
            if (null != flipper) {
                flipper.stopAutoFlipping();
                flipper.removeAllViews();
            }
            for (TouchTrackingWebView webView : webViews) {
                if (null != webView) {
                    webView.release();
                }
            }
            webViews.clear();
        }
        // The flipper gets the computed pixel size, centred in the container. This object is
        // registered as both click and flip listener, so a tap reaches onItemClick with the page
        // index.
        flipper = new AutoViewFlipper(activity);
        FrameLayout.LayoutParams flipperLayoutParams = new FrameLayout.LayoutParams(width, height);
        flipperLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        flipper.setLayoutParams(flipperLayoutParams);
        flipper.setInterval(flipInterval);
        flipper.addOnItemClickListener(this);
        flipper.addFlipListener(this);
        container.addView(flipper);
        // A bean with an empty imageUrl is drawn from its HTML in a web view; otherwise an image
        // view is filled by ImageManager. Passing this as the ImageDisplayer routes load failures
        // to report().
        for (AdBean bean : adBeans) {
            if (TextUtils.isEmpty(bean.imageUrl)) {
                TouchTrackingWebView view = buildWebView(activity, bean);
                webViews.add(view);
                flipper.addView(view);
            } else {
                ClickTrackingImageView clickTrackingImageView = buildImageView(activity);
                ImageManager.display(bean.imageUrl, clickTrackingImageView, 0, 0, this);
                flipper.addView(clickTrackingImageView);
            }

        }
        flipper.startAutoFlipping();
        // The overlays are added after the flipper so the FrameLayout draws them on top: the tip
        // at bottom-left, the optional close at top-right, and the indicator at bottom centre.
        container.addView(buildTipIcon(activity));
        if (showCloseButton) {
            container.addView(buildTopCloseIcon(activity));
        }
        container.addView(buildIndicatorLayout(activity, flipper));
    }


    /**
     * Called with the request's result. The closed check drops an answer that arrives after
     * destroy(). An empty or null list gives AdError 5004, and only the first bean's size decides
     * the layout of the whole set.
     */
    private void handleLoadSuccess(List<AdBean> beans) {
        if (closed) {
            return;
        }
        if (null == beans || beans.isEmpty()) {
            if (null != listener) {
                listener.onError(new AdError(5004, "no banner ad"));
            }
            return;
        }
        Activity activity = activityRef.get();
        if (null != activity) {
            AdIdStore.setBannerSid(activity, adSlot);
        }
        final AdBean bean = beans.get(0);
        int width = bean.width;
        int height = bean.height;
        // A zero width or height is handled in three ways. If the bean has HTML, the request is
        // retried. If it has neither HTML nor an image, it is also retried. If it has an image,
        // the image is downloaded to measure its real size. HTML is tested first, so an HTML bean
        // is retried even when it also has an image.
        if (0 == width || 0 == height) {
            //返回的宽高为0
            if (!TextUtils.isEmpty(bean.html)) {
                AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl handlerSuccess 返回宽高为0,并且是HTML代码的，重新请求");
                retryCount += 1;
                if (retryCount > maxRetryCount) {
                    //由于请求次数过多，不进行请求了，也就是按照空行处理，交给调用者做具体的策略
                    if (null != listener) {
                        listener.onError(new AdError(2002, "BannerView non conformity"));
                    }
                } else {
                    //重新请求一次
                    show();
                }
            } else if (TextUtils.isEmpty(bean.imageUrl)) {
                AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl handlerSuccess 返回宽高为0,并且是图片类型的为空，重新请求");
                retryCount += 1;
                if (retryCount > maxRetryCount) {
                    //由于请求次数过多，不进行请求了，也就是按照空行处理，交给调用者做具体的策略
                    if (null != listener) {
                        listener.onError(new AdError(2002, "BannerView non conformity"));
                    }
                } else {
                    //重新请求一次
                    show();
                }
            } else {
                AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl handlerSuccess 返回宽高为0,有图片就根据图片大小重新计算ImageView");
                // The image is downloaded with no target view, only to read its size. A 640x100
                // bitmap, for example, leads to startCountDown(beans, 640, 100).
                ImageManager.display(bean.imageUrl, null, new ImageTask.Listener() {
                    @Override
                    public void onError(String url, int resultCode, String errorString) {
                        if (null != listener) {
                            listener.onError(new AdError(5008, StringUtils.combine(url, errorString)));
                        }
                    }

                    @Override
                    public void onLoaded(String url, Bitmap bitmap) {
                        // The loaded bitmap is cached, so the later display of the same URL in
                        // makeContentView can reuse it.
                        ImageManager.cache(url, bitmap);
                    }

                    @Override
                    public void onDisplayed(String url, ImageView imageView, Bitmap bitmap) {
                        // The download is asynchronous, so destroy() may have run in the meantime;
                        // this check keeps a closed banner from being rebuilt.
                        if (closed) {
                            return;
                        }
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        startCountDown(beans, width, height);
                    }
                });
            }
        } else {
            // A non-zero size from the server skips the download and goes straight to the aspect
            // check.
            startCountDown(beans, width, height);
        }
    }

    /**
     * 检查广告的合法性，如果合法则启动倒计时来展示广告
     *
     * @param beans            接口返回的广告容器
     */
    private void startCountDown(final List<AdBean> beans, int width, int height) {
        // When BannerSizes accepts the ratio, the retry count is reset and the next refresh is
        // armed before the view is built. onTick is ignored, and only onFinish matters: it calls
        // show() after refreshInterval seconds.
        if (BannerSizes.hasValidAspectRatio(width, height)) {
            if (null != refreshTimer) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            retryCount = 0;
            refreshTimer = new CountDownTimer(refreshInterval * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    show();
                }
            };
            refreshTimer.start();

            // The timer was already started, so a vanished activity must cancel it again here, or
            // it would keep calling show().
            final Activity activity = activityRef.get();
            if (null == activity) {
                refreshTimer.cancel();
                refreshTimer = null;
                if (null != listener) {
                    listener.onError(new AdError(2002, "activity be recycled"));
                }
                return;
            }
            // BannerSizes turns the ad's width and height into the on-screen pixel size used for
            // the flipper or the single view.
            Point point = BannerSizes.computeAdSize(activity, width, height);

            makeContentView(beans, point.x, point.y);
        } else {
            //如果图片规则不合理，请求正确的响应的图片
            retryCount += 1;
            if (retryCount > maxRetryCount) {
                //由于请求次数过多，不进行请求了，也就是按照空行处理，交给调用者做具体的策略
                if (null != listener) {
                    listener.onError(new AdError(2002, "BannerView non conformity"));
                }
            } else {
                //重新请求一次
                AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl makeViewAndCountDown 都不符合条件，就放弃这次结果，重新请求");
                show();
            }
        }
    }


    /**
     * 单个广告的关闭按钮
     */
    private View buildBottomCloseIcon( Activity activity) {
        // The single-banner close button is 60x20 dp at bottom-right, and a tap runs destroy().
        int width = DensityUtils.dpToPx(activity,60);
        int height = DensityUtils.dpToPx(activity,20);
        ImageView view = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        view.setLayoutParams(params);

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // 图标
        Bitmap iconBmp = BitmapUtil.loadAsset(activity, "images/ic_rectangle_close.png");
        view.setImageBitmap(iconBmp);

        // 点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });

        return view;

    }

    /**
     * 进行单条的广告的视图拼装
     */
    private void showSingleBanner(final int width, final int height) {

        // Builds the one-ad layout. With an empty imageUrl the HTML goes into singleWebView, and
        // links are handled as in buildWebView. Otherwise an image view is shown, and its tap is
        // forwarded to onItemClick.
        final Activity activity = activityRef.get();
        if (null == activity) {
            if (null != listener) {
                listener.onError(new AdError(2002, "activity be recycled"));
            }
            return;
        }
        if (null != listener) {
            listener.onLeftApplication();
        }
        final AdBean bean = adBeans.get(0);
        if (TextUtils.isEmpty(bean.imageUrl)) {
            // Kept in a field so that destroy() or the next refresh can release it. The rotating
            // path uses webViews instead.
            if (null != singleWebView) {
                singleWebView.release();
            }
            singleWebView = new TouchTrackingWebView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            singleWebView.setLayoutParams(params);
            singleWebView.loadDataWithBaseURL(null, bean.html, "text/html", "utf-8", null);
            singleWebView.setOnPageLoadListener(new BrowserWebView.PageLoadListener() {
                @Override
                public void onProgressChanged(WebView view, int progress) {

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    int interactionType = bean.interactionType;
                    AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl shouldOverrideUrlLoading: interaction_type=" + interactionType);
                    if (SplashActionType.ACTION_OPEN_BROWSER == interactionType) {
                        //打开内置浏览器
                        SelfBrowser.launchWithUrl(view.getContext(), 3, url, bean);
                        return true;
                    } else if (SplashActionType.ACTION_OPEN_APP == interactionType) {
                        //打开系统浏览器
                        UrlOpener.openUrl(view.getContext(), url);
                        //通知监听者
                        if (null != listener) {
                            listener.onClosed();
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }

            });
            container.addView(singleWebView);

        } else {
            //设置图片广告的图片
            ClickTrackingImageView view = new ClickTrackingImageView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            view.setLayoutParams(params);
            container.addView(view);
            // The view is attached before the image loads, so it shows empty until ImageManager
            // fills it; a failure reaches report().
            ImageManager.display(bean.imageUrl, view, 0, 0, this);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 0 matches adBeans.get(0) above; the flipper argument is null because
                    // there is no carousel here.
                    onItemClick(v, 0, null);
                }
            });
        }
        // The red ad tag sits at top-right, 5 dp from the top; the close button, if enabled, sits
        // at bottom-right so the two do not overlap.
        container.addView(buildRedTagIcon(activity));

        //展示底部关闭按钮
        if (showCloseButton) {
            container.addView(buildBottomCloseIcon(activity));
        }


    }


    /**
     * 顶部关闭按钮
     *
     * @return 返回关闭按钮视图
     */
    private View buildTopCloseIcon(Activity activity) {
        // The carousel close button is 18 dp square at top-right, and like the single-banner
        // button it runs destroy().
        int width = DensityUtils.dpToPx(activity, 18);
        int height = DensityUtils.dpToPx(activity, 18);
        ImageView view = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        view.setLayoutParams(params);

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // 图标
        Bitmap iconBmp = BitmapUtil.loadAsset(activity, "images/ic_multi_banner_close.png");
        view.setImageBitmap(iconBmp);

        // 点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });

        return view;
    }

    /**
     * 红色广告图标
     */
    private View buildRedTagIcon(Activity activity) {
        // 30x15 dp with a 5 dp top margin; it is used only by the single banner.
        int width = DensityUtils.dpToPx(activity, 30);
        int height = DensityUtils.dpToPx(activity, 15);
        int margin = DensityUtils.dpToPx(activity, 5);

        ImageView view = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setMargins(0, margin, 0, 0);
        view.setLayoutParams(params);

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // 图标
        Bitmap iconBmp = BitmapUtil.loadAsset(activity, "images/ic_red_tag_ad.png");
        view.setImageBitmap(iconBmp);

        return view;
    }

    /**
     * 轮播广告提示图标
     */
    private View buildTipIcon(Activity activity) {
        // 30x15 dp at bottom-left; it is used only by the carousel.
        int width = DensityUtils.dpToPx(activity, 30);
        int height = DensityUtils.dpToPx(activity, 15);

        ImageView view = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        view.setLayoutParams(params);

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // 图标
        Bitmap iconBmp = BitmapUtil.loadAsset(activity, "images/ic_multi_banner_tip.png");
        view.setImageBitmap(iconBmp);

        return view;
    }

    /**
     * 根据广告数量生成单一或轮播Banner视图，并上报统计
     */
    private void makeContentView(List<AdBean> beans, int contentWidth, int contentHeight) {
        // Two stats are sent before the view is built, and after it the download-complete stat and
        // an impression for the first bean only, with an invalid coordinate. A single bean gives
        // the single layout; any other count, which is at least two because empty lists were
        // rejected, gives the carousel.
        AdLog.logInfo("BusinessClickEvent", "BannerInnerAdCreatorImpl makeContentView contentWidth=" + contentWidth + ",contentHeight=" + contentHeight);
        AdStatsReporter.sendClick("301", 0, "", adSlot,
                placementId);
        AdStatsReporter.sendDownloadStart("301", 0, "", adSlot,
                placementId);
        adBeans = beans;
        // The container is cleared so the overlays and views from the previous refresh are not
        // stacked under the new ones.
        container.removeAllViews();
        if (null != listener) {
            listener.onOpened();
        }
        if (1 == beans.size()) {
            //单一Banner
            showSingleBanner(contentWidth, contentHeight);
        } else {
            //轮播Banner
            showMultiBanner(contentWidth, contentHeight);
        }
        // 下载完成，上报并展示
        AdStatsReporter.sendDownloadComplete("301", 0, "", adSlot,
                placementId);
        UrlReporter.reportImpression(beans.get(0), AdBean.Coordinate.createInvalid());
    }

    @Override
    public Bitmap cacheBitmap(String url, Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public void showOn(String url, ImageView imageView, Bitmap bitmap) {
    }

    @Override
    public void report(String url, int resultCode, String errorString) {
        if (null != listener) {
            AdError error = new AdError(5008, StringUtils.combine(url, errorString));
            listener.onError(error);
        }
    }

    @Override
    public void show() {
        // A missing activity returns with no listener call, while a lost network reports 3001.
        // Cancelling the old timer here means only this request's answer can arm the next refresh.
        final Activity activity = activityRef.get();
        if (null == activity) {
            return;
        }

        if (!NetworkUtils.isConnected(activity)) {
            //网络异常
            if (null != listener) {
                listener.onError(new AdError(3001, "Invalid network"));
            }
            return;
        }

        // refreshInterval comes from setRefresh. Zero or a negative value would make the timer
        // fire at once and loop without pause, so it is rejected with 4001.
        if (0 >= refreshInterval) {
            if (null != listener) {
                listener.onError(new AdError(4001, "The refresh cannot less than 0"));
            }
            return;
        }

        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        AdStatsReporter.sendImpression("301", 0, "", adSlot,
                placementId);

        // Resetting closed lets show() be called again after destroy(); a retry from
        // handleLoadSuccess also passes through all these checks again.
        closed = false;
        // On success the result is cast to List<AdBean> with no check. On failure the error is
        // forwarded as is; no timer is running then, so refreshing stops until show() is called
        // again.
        AdRequester.loadBanner(activity, placementId, adSlot, new AbstractAdListener() {
            @Override
            public void onSuccess(final int requestId, Object result) {
                onAdsLoaded(requestId, (List<AdBean>) result);
            }

            @Override
            public void onFailure(int requestId, Throwable throwable, int retCode, String retMsg) {
                if (null != listener) {
                    AdError error = new AdError(retCode, retMsg);
                    listener.onError(error);
                }
            }

            public void onAdsLoaded(final int requestId, List<AdBean> beans) {
                handleLoadSuccess(beans);
            }
        });
    }

    @Override
    public View getView() {
        // The same container is returned across refreshes, so a caller adds it to a layout once.
        return container;
    }

    /**
     * Both close buttons call this. It notifies onClicked first, then marks the banner closed and
     * stops the timer so neither a pending answer nor a refresh rebuilds it, and then releases the
     * web views.
     */
    @Override
    public void destroy() {
        if (null != listener) {
            listener.onClicked();
        }

        closed = true;
        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // 清理轮播视图
        if (null != webViews) {
            if (null != flipper) {
                flipper.stopAutoFlipping();
                flipper.removeAllViews();
            }
            for (TouchTrackingWebView webView : webViews) {
                if (null != webView) {
                    webView.release();
                }
            }
            webViews.clear();
        }

        // Removing every child also drops the overlays and the single image view, which hold no
        // web content to release.
        container.removeAllViews();

        if (null != singleWebView) {
            singleWebView.release();
        }
    }

    @Override
    public void setRefresh(int refresh) {
        // Stored without a check: show() rejects values of zero or less, and a new value takes
        // effect when startCountDown next creates a timer.
        refreshInterval = refresh;
    }

    @Override
    public void setInterval(int interval) {
        // Zero, negative values and Integer.MAX_VALUE are ignored and the previous interval is
        // kept; a change takes effect when the next carousel is built.
        if (0 < interval && Integer.MAX_VALUE != interval) {
            flipInterval = interval;
        }
    }

    @Override
    public void setCloseable(boolean isCloseable) {
        // Read only while views are built, so a change appears at the next refresh.
        showCloseButton = isCloseable;
    }

    @Override
    public void setListener(ExitViewListener exitViewListener) {
        listener = exitViewListener;
    }

    @Override
    public void onItemClick(View clickView, int clickIndex, AutoViewFlipper autoViewFlipper) {
        // Finds the bean by the clicked index in adBeans and passes the view, cast to
        // ClickTrackingImageView, to ClickEventHandler. It then calls onExposure, and for
        // ACTION_OPEN_APP also onClosed, as the web view link handlers do.
        AdBean bean = adBeans.get(clickIndex);
        ClickEventHandler.onBannerClick((ClickTrackingImageView) clickView, bean);
        if (null != listener) {
            listener.onExposure();
            if (SplashActionType.ACTION_OPEN_APP == bean.interactionType) {
                listener.onClosed();
            }
        }
    }

    @Override
    public void onFlipPrevious(AutoViewFlipper autoViewFlipper, int position) {

    }

    @Override
    public void onFlipNext(AutoViewFlipper autoViewFlipper, int position) {

    }
}
