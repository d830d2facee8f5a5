/*
 * Requests an interstitial ad for one slot and position, works out its on-screen size, and builds
 * views that can show it either as a centered dialog or as a popup panel. A load runs from
 * reload() through loadAd and handleAdSuccess to showAdBySize. That method picks one of two layout
 * styles from the ad size, or reloads up to maxRetry times when neither fits. One ad gets a single
 * image or HTML page; several ads get an auto-flipping carousel with a page indicator. The layout
 * is built twice, once per window, and both windows are created at load time, while show() and
 * showPopupAd() are the calls that display them. Fields such as winWidth, winHeight, container,
 * flipper and the browser views are shared by the builders, the show and dismiss calls and
 * reset(), so a successful load must come before either show call.
 */
package com.mitenor.adslib.business.ads.interstitial;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.AdRequester;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.ads.common_ad.listener.AbstractAdListener;
import com.mitenor.adslib.business.ads.interstitial.InterstitialAd.InterstitialAdController;
import com.mitenor.adslib.business.ads.interstitial.InterstitialAd.InterstitialAdListener;
import com.mitenor.adslib.business.ads.splash.SplashActionType;
import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.browser.BrowserWebView;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.business.browser.TouchTrackingWebView;
import com.mitenor.adslib.business.click.AdStatsReporter;
import com.mitenor.adslib.business.click.ClickEventHandler;
import com.mitenor.adslib.business.click.UrlReporter;
import com.mitenor.adslib.business.widget.AutoViewFlipper;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;
import com.mitenor.adslib.business.widget.CustomDialog;
import com.mitenor.adslib.business.widget.PageIndicator;
import com.mitenor.adslib.business.widget.PopupPanel;
import com.mitenor.adslib.business.widget.RoundImageView;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.image.loader.ImageTask;
import com.mitenor.adslib.util.BitmapUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.SelectorDrawableUtil;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.util.UrlOpener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own image displayer for ImageManager, as the controller handed to callers, and as
 * the click and flip listener of every carousel it builds, so all these callbacks land back on the
 * fields that the layout builders set.
 */
public class InterstitialAdImpl implements ImageDisplayer, InterstitialAdController, AutoViewFlipper.OnItemClickListener, AutoViewFlipper.FlipListener {
    /**
     * May be null or replaced at any time; every callback in this class checks it for null first.
     */
    private InterstitialAdListener adListener;
    /**
     * Beans from the last accepted load; show(), showPopupAd() and onItemClick index into it, so
     * calling them before a load has succeeded finds it null.
     */
    private List<AdBean> adBeans;
    private String slotId;
    private String positionId;
    /**
     * Set to null after a dismiss, so the next show() builds a new dialog from dialogView.
     */
    private CustomDialog dialog;
    /**
     * Set to null after a dismiss, so the next showPopupAd() builds a new panel from popupView.
     */
    private PopupPanel popupWindow;
    /**
     * The dialog and the popup each get their own view tree, because an Android view can be
     * attached to only one parent at a time.
     */
    private View dialogView;
    private View popupView;
    /**
     * Carousel flip period in milliseconds, read only when a carousel is created.
     */
    private int interval = 6000;
    //弹窗宽度与高度
    private int winWidth, winHeight;
    /**
     * Content-sized frame from the most recent layout build; showAdBySize builds the popup layout
     * second, so after a load this points into popupView.
     */
    private FrameLayout container;
    /**
     * Set only when a single ad has no image URL; like container, it keeps the web view of the
     * last layout built, and reset() releases it.
     */
    private TouchTrackingWebView browserView;
    /**
     * Cleared at the start of every createFlipper call, so it holds only the web views of the last
     * carousel built.
     */
    private List<TouchTrackingWebView> browserViews;
    /**
     * Last carousel built; startFlipper, stopFlipper and reset act only on this one.
     */
    private AutoViewFlipper flipper;
    /**
     * Height in pixels of the close or indicator row under the content, and a term in every
     * winHeight formula.
     */
    private int closeSize;
    //尺寸不符合时的最大重试次数
    private int maxRetry = 3;
    /**
     * Number of consecutive results whose size fit neither style; set back to 0 by a fitting
     * result or after the failure is reported.
     */
    private int retryCount = 0;
    /**
     * Held weakly so this object does not keep the activity alive; reload() checks whether it has
     * been collected before it requests anything.
     */
    private WeakReference<Activity> activityRef;

    public InterstitialAdImpl(Activity activity, String slotId, String positionId) {
        activityRef = new WeakReference<>(activity);
        this.slotId = slotId;
        this.positionId = positionId;
        // The screen metrics are read here only to be logged; sizing is left to AdSizeHelper
        // later.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        AdLog.logInfo("BusinessClickEvent", "IADIImpl IADIImpl(...) screenWidth="
                + metrics.widthPixels + ",screenHeight=" + metrics.heightPixels+",density="+metrics.density);

        // 80dp converted to pixels once, on the constructor's activity.
        closeSize = DensityUtils.dp2px(activity, 80);
    }

    //单个广告
    private View createSingleLayout(final Activity activity, int type, int contentWidth, int contentHeight, final AdBean adBean) {
        //最底层的容器，里面包含了容器和关闭按钮
        FrameLayout container = new FrameLayout(activity);
        // Builds the content for one ad and, as a side effect, sets winWidth and winHeight, which
        // the caller reads right after this returns. The outer frame fills its parent and holds a
        // vertical column with the content, a tag and a close row; styles 1 and other also add an
        // arrow image.
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);

        //里面包含了容器和箭头
        LinearLayout mainContainer;
        // Default dark close icon; style 2 swaps in the white one.
        String closeIconName = "images/ic_inner_black_close.png";
        AdLog.logInfo("BusinessClickEvent", "IADIImpl getContentView(...)" +
                "contentWidth=" + contentWidth + ",contentHeight=" + contentHeight);

        // Every style makes the window exactly as wide as the content; the arrow and close row add
        // height only.
        winWidth = contentWidth;
        // In style 1 the arrow sits on the outer frame at top center, not in the column, and the
        // column is pushed down by a 20dp top margin. Worked case: content 600x800 px with
        // closeSize 160 px gives an arrow of 300x200 and winHeight 800 + 200 + 160 = 1160.
        if (type == 1) {
            int marginTop = DensityUtils.dp2px(activity, 20);
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams mainContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mainContainerParams.setMargins(0, marginTop, 0, 0);
            mainContainerParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(mainContainerParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);

            int arrowWidth = contentWidth / 2;
            // The int cast truncates, so a height of 801 gives 0.25 * 801 = 200.25, cut down to
            // 200.
            int arrowHeight = (int) (contentHeight * 0.25);

            winHeight = contentHeight + arrowHeight + closeSize;

            ImageView arrow = new ImageView(activity);
            FrameLayout.LayoutParams arrowCon = new FrameLayout.LayoutParams(arrowWidth, arrowHeight);
            arrowCon.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            arrow.setLayoutParams(arrowCon);
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            arrow.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_top_down.png"));
            container.addView(arrow);

        } else if (type == 2) {
            // Style 2 has no arrow, so for 800 px content and closeSize 160 px, winHeight is 800 +
            // 160 = 960.
            closeIconName = "images/ic_solid_transparent_inner_white_close.png";
            winHeight = closeSize + contentHeight;
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams mainContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mainContainerParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(mainContainerParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);
        } else {
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams mainContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mainContainerParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(mainContainerParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);

            // In the other style the arrow is the first child of the column, above the content, at
            // 18% of the content height: for 800 px that is 144, so winHeight is 800 + 144 + 160 =
            // 1104.
            int arrowWidth = contentWidth / 2;
            int arrowHeight = (int) (contentHeight * 0.18);

            winHeight = contentHeight + arrowHeight + closeSize;

            ImageView arrow = new ImageView(activity);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(arrowWidth, arrowHeight));
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            arrow.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_top_down.png"));

            mainContainer.addView(arrow);
        }


        //图普容器

        this.container = new FrameLayout(activity);
        LinearLayout.LayoutParams fl_layoutParams = new LinearLayout.LayoutParams(contentWidth, contentHeight);
        this.container.setLayoutParams(fl_layoutParams);
        mainContainer.addView(this.container);

        //这里仅显示一张，browserView 显示html, roundImage显示图片
        if (TextUtils.isEmpty(adBean.imageUrl)) {
            browserView = createBrowser(activity, adBean);
            this.container.addView(browserView);
        } else {
            RoundImageView roundImage = createAdImageView(activity, adBean);
            this.container.addView(roundImage);
        }


        // Added after the content, so in this FrameLayout it draws on top of the image or page, at
        // top right with a 10dp top margin.
        ImageView tagView = createTagView(activity);
        this.container.addView(tagView);

        // Close row goes last in the column, directly under the content.
        mainContainer.addView(createCloseLayout(activity, closeIconName));


        return container;
    }

    //图片列表
    private View createListLayout(final Activity activity, int type, int contentWidth, int contentHeight, List<AdBean> adBeans) {
        // Carousel version of the single layout: the same frame and column structure, but it holds
        // a flipper over all beans plus an indicator row, and styles 1 and 2 put an extra close
        // image on the outer frame. It also sets winWidth and winHeight for the caller.
        FrameLayout container = new FrameLayout(activity);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);

        LinearLayout mainContainer;

        AdLog.logInfo("BusinessClickEvent", "IADIImpl getContentView(...)" +
                "contentWidth=" + contentWidth + ",contentHeight=" + contentHeight);
        winWidth = contentWidth;
        if (type == 1) {
            int marginTop = DensityUtils.dp2px(activity, 20);
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.setMargins(0, marginTop, 0, 0);
            containerLayoutParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(containerLayoutParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);

            // Style 1 close image is 160x80dp at top center and calls reset() on click; winHeight
            // is content height plus that 80dp plus closeSize.
            int closeWidth = DensityUtils.dp2px(activity, 160);
            int closeHeight = DensityUtils.dp2px(activity, 80);

            winHeight = contentHeight + closeHeight + closeSize;

            ImageView close = new ImageView(activity);
            FrameLayout.LayoutParams closeCon = new FrameLayout.LayoutParams(closeWidth, closeHeight);
            closeCon.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            close.setLayoutParams(closeCon);
            close.setScaleType(ImageView.ScaleType.FIT_XY);
            close.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_cha_ping_up_close.png"));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InterstitialAdImpl.this.reset();
                }
            });
            container.addView(close);

        } else if (type == 2) {
            // This value is assigned again below, and the second formula, content height plus 80dp
            // plus closeSize, is the one the caller reads.
            winHeight = closeSize + contentHeight;
            int marginTop = DensityUtils.dp2px(activity, 20);
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.setMargins(0, marginTop, 0, 0);
            containerLayoutParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(containerLayoutParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);

            // Style 2 close image is a 30x80dp strip at top right of the outer frame; it also
            // calls reset() on click.
            int closeWidth = DensityUtils.dp2px(activity, 30);
            int closeHeight = DensityUtils.dp2px(activity, 80);

            winHeight = contentHeight + closeHeight + closeSize;

            ImageView close = new ImageView(activity);
            FrameLayout.LayoutParams closeCon = new FrameLayout.LayoutParams(closeWidth, closeHeight);
            closeCon.setMargins(0, 0, 0, -marginTop);
            closeCon.gravity = Gravity.RIGHT | Gravity.TOP;
            close.setLayoutParams(closeCon);
            close.setScaleType(ImageView.ScaleType.FIT_XY);
            close.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_cha_ping_up_vertical_close.png"));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InterstitialAdImpl.this.reset();
                }
            });

            container.addView(close);
        } else {
            mainContainer = new LinearLayout(activity);
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayoutParams.gravity = Gravity.CENTER;
            mainContainer.setLayoutParams(containerLayoutParams);
            mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(mainContainer);


            // The other style matches the single layout: arrow inside the column at 18% of content
            // height, and no extra close image.
            int arrowWidth = contentWidth / 2;
            int arrowHeight = (int) (contentHeight * 0.18);

            winHeight = contentHeight + arrowHeight + closeSize;

            ImageView arrow = new ImageView(activity);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(arrowWidth, arrowHeight));
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            arrow.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_top_down.png"));

            mainContainer.addView(arrow);
        }

        this.container = new FrameLayout(activity);
        LinearLayout.LayoutParams fl_layoutParams = new LinearLayout.LayoutParams(contentWidth, contentHeight);
        this.container.setLayoutParams(fl_layoutParams);
        mainContainer.addView(this.container);

        // Sets the flipper field and refills browserViews with this carousel's web views.
        flipper = createFlipper(activity, adBeans);
        this.container.addView(flipper);

        ImageView tagView = createTagView(activity);
        this.container.addView(tagView);

        // Indicator row goes under the carousel and takes the same closeSize height a close row
        // would.
        mainContainer.addView(createIndicatorLayout(activity, flipper));

        return container;
    }


    /**
     * Builds a row closeSize tall with a page indicator 25dp tall, aligned to the bottom center
     * with a 12dp bottom margin, and links it to the given carousel.
     */
    private RelativeLayout createIndicatorLayout(Activity activity, AutoViewFlipper flipper) {
        RelativeLayout indicator_layout = new RelativeLayout(activity);
        indicator_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, closeSize));

        int indicatorWidth = DensityUtils.dp2px(activity, 25);
        PageIndicator indicator = new PageIndicator(activity);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                indicatorWidth);
        indicatorParams.setMargins(0, 0, 0, DensityUtils.dp2px(activity, 12));
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicator.setLayoutParams(indicatorParams);
        indicator_layout.addView(indicator);

        //取出动态资源
        Bitmap foregroundImg = BitmapUtil.loadAsset(activity, "images/indicator_selected.png");
        Bitmap backgroundImg = BitmapUtil.loadAsset(activity, "images/indicator_unselected.png");
        //设置动态背景
        BitmapDrawable drawableForeground = new BitmapDrawable(activity.getResources(), backgroundImg);
        BitmapDrawable drawableBackground = new BitmapDrawable(activity.getResources(), foregroundImg);
        indicator.setIndicator(SelectorDrawableUtil.createSelector(
                drawableForeground, drawableBackground,
                drawableBackground, drawableBackground));
        //设置间隔
        indicator.setIndicatorMargin(DensityUtils.dp2px(activity, 10));
        // Linking lets the indicator follow the carousel's position.
        indicator.setAutoViewFlipper(flipper);

        return indicator_layout;
    }

    /**
     * Builds a row closeSize tall with a 25dp square close icon at the bottom center and a 12dp
     * bottom margin; clicking it runs reset(), which releases the content and dismisses both
     * windows.
     */
    private RelativeLayout createCloseLayout(Activity activity, String closeIconName) {
        RelativeLayout close_layout = new RelativeLayout(activity);
        close_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, closeSize));

        int closeWidth = DensityUtils.dp2px(activity, 25);
        ImageView closeImage = new ImageView(activity);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                closeWidth, closeWidth);

        closeButtonParams.setMargins(0, 0, 0, DensityUtils.dp2px(activity, 12));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        closeImage.setLayoutParams(closeButtonParams);
        closeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        closeImage.setImageBitmap(BitmapUtil.loadAsset(activity, closeIconName));
        close_layout.addView(closeImage);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InterstitialAdImpl.this.reset();
            }
        });

        return close_layout;
    }

    /**
     * Makes a full-size web view that renders the bean's HTML string directly, with no base URL,
     * and decides per bean how links inside it open.
     */
    private TouchTrackingWebView createBrowser(final Activity activity, final AdBean adBean) {
        TouchTrackingWebView browser = new TouchTrackingWebView(activity);
        FrameLayout.LayoutParams browserParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        browserParams.gravity = Gravity.CENTER;
        browser.setLayoutParams(browserParams);
        browser.loadDataWithBaseURL(null, adBean.html, "text/html", "utf-8", null);
        browser.setOnPageLoadListener(new BrowserWebView.PageLoadListener() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                int interactionType = adBean.interactionType;
                AdLog.logInfo("BusinessClickEvent", "IADIImpl shouldOverrideUrlLoading: interaction_type=" + interactionType);
                if (SplashActionType.ACTION_OPEN_BROWSER == interactionType) {
                    // Opens the link in the library's own browser screen, passing the bean along.
                    SelfBrowser.launchWithUrl(webView.getContext(), 1, url, adBean);
                    return true;
                } else if (SplashActionType.ACTION_OPEN_APP == interactionType) {
                    // Hands the link to UrlOpener and reports it as a download to the listener.
                    UrlOpener.openUrl(webView.getContext(), url);
                    if (adListener != null) {
                        adListener.onAdDownload();
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {

            }
        });

        return browser;
    }

    /**
     * Builds a full-size carousel with one child per bean, in bean order, so a child's position
     * equals its index in adBeans, which onItemClick relies on.
     */
    private AutoViewFlipper createFlipper(Activity activity, List<AdBean> adBeans) {
        AutoViewFlipper viewFlipper = new AutoViewFlipper(activity);

        FrameLayout.LayoutParams flipperParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        flipperParams.gravity = Gravity.CENTER;
        // The interval is copied now, so setInterval has no effect on a carousel that already
        // exists.
        viewFlipper.setInterval(interval);
        viewFlipper.setLayoutParams(flipperParams);

        // The list is created once and reused; clearing it means only this carousel's web views
        // stay tracked for reset().
        if (null == browserViews) {
            browserViews = new ArrayList<TouchTrackingWebView>();
        }

        browserViews.clear();
        for (AdBean adBean : adBeans) {
            if (TextUtils.isEmpty(adBean.imageUrl)) {
                TouchTrackingWebView browser = createBrowser(activity, adBean);
                browserViews.add(browser);
                viewFlipper.addView(browser);
            } else {
                ClickTrackingImageView imageView = createImageView(activity);
                // Images load asynchronously with this object as displayer, so a load error comes
                // back through report() as error 5008.
                ImageManager.display(adBean.imageUrl, imageView, 0, 0, this);
                viewFlipper.addView(imageView);
            }
        }

        viewFlipper.addOnItemClickListener(this);
        viewFlipper.addFlipListener(this);
        // Flipping starts at build time, before either window is shown; show() and showPopupAd()
        // start it again.
        viewFlipper.startAutoFlipping();
        return viewFlipper;
    }

    /**
     * Plain full-size image view stretched with FIT_XY; its bitmap is filled in later by
     * ImageManager.
     */
    private ClickTrackingImageView createImageView(Activity activity) {
        ClickTrackingImageView imageView = new ClickTrackingImageView(activity);
        ViewGroup.LayoutParams imageViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageViewParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return imageView;
    }

    /**
     * Only builds the panel; showPopupAd() displays it. Any dismissal, including one from reset(),
     * fires onAdDismissed, and the back key dismisses it.
     */
    private void showPopup(int width, int height, View contentView) {
        popupWindow = new PopupPanel.PopupBuilder(contentView)
                .setDimAmount(1.0f)
                .setBackground(false)
                .setDismissOnBack(true)
                .setSize(width, height)
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (adListener != null) {
                            adListener.onAdDismissed();
                        }
                    }
                })
                .create();
    }

    /**
     * Reports the request, asks AdRequester for interstitials, and on success reports receipt,
     * stores positionId through AdIdStore and passes the beans on to handleAdSuccess.
     */
    private void loadAd(final Activity activity, final String slotId, final String positionId) {
        //广告请求
        AdStatsReporter.sendImpression("101", 0, "", positionId, slotId);

        AdRequester.loadInterstitial(activity, slotId, positionId, new AbstractAdListener() {
            public void onAdsLoaded(int adsType, List<AdBean> ads) {

                //广告获得
                AdStatsReporter.sendClick("101", 0, "", positionId, slotId);
                AdIdStore.setChaPingSid(activity, positionId);
                handleAdSuccess(activity, slotId, positionId, ads);
            }

            @Override
            public void onSuccess(int type, Object data) {
                // The raw result is cast unchecked to the bean list, so the requester must deliver
                // a List of AdBean here.
                onAdsLoaded(type, (List)data);
            }

            @Override
            public void onFailure(int type, Throwable throwable, int errType, String msg) {
                // A failed request only notifies the listener; there is no retry on this path.
                if (adListener != null) {
                    adListener.onAdFailed(new AdError(errType, msg));
                }
            }
        });
    }

    /**
     * Chooses the size that decides the layout style; only the first bean's width and height are
     * used, even when the list holds several ads.
     */
    private void handleAdSuccess(final Activity activity, final String slotId, final String positionId, final List<AdBean> adBeans) {
        // A null or empty list fails with error 5004 and leaves adBeans unchanged.
        if (null == adBeans || adBeans.isEmpty()) {
            if (adListener != null) {
                adListener.onAdFailed(new AdError(5004, "InterstitialAD request no ads"));
            }
            return;
        }

        this.adBeans = adBeans;
        AdBean top = adBeans.get(0);
        final int imageWidth = top.width;
        final int imageHeight = top.height;
        // A zero width or height means the server gave no usable size, and there are three ways on
        // from here.
        if (0 == imageWidth || 0 == imageHeight) {
            // HTML with no size is passed on as 0x0, and showAdBySize's checks decide; if neither
            // style accepts it, the retry path runs.
            if (!TextUtils.isEmpty(top.html)) {
                AdLog.logInfo("BusinessClickEvent",
                        "IADIImpl handlerAdSuccess 返回宽高为0,并且是HTML代码的，重新请求");
                showAdBySize(activity, adBeans, 0, 0);
                return;
            } else if (TextUtils.isEmpty(top.imageUrl)) {
                AdLog.logInfo("BusinessClickEvent",
                        "IADIImpl handlerAdSuccess 返回宽高为0,并且是图片类型的为空，重新请求");
                showAdBySize(activity, adBeans, 0, 0);
                return;
            } else {
                AdLog.logInfo("BusinessClickEvent",
                        "IADIImpl handlerAdSuccess 返回宽高为0,有图片就根据图片大小重新计算ImageView");

                // An image with no size is fetched without a target view and cached, and its real
                // pixel size is used instead: a 600x900 bitmap leads to showAdBySize(activity,
                // adBeans, 600, 900).
                ImageManager.display(top.imageUrl, null, new ImageTask.Listener() {
                    @Override
                    public void onLoaded(String url, Bitmap bitmap) {
                        ImageManager.cache(url, bitmap);
                    }

                    @Override
                    public void onError(String url, int errorCode, String errorMsg) {
                        if (adListener != null) {
                            adListener.onAdFailed(new AdError(5008, StringUtils.formatError(url, errorMsg)));
                        }
                    }

                    @Override
                    public void onDisplayed(String url, ImageView imageView, Bitmap bitmap) {
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        showAdBySize(activity, adBeans, bitmapWidth, bitmapHeight);
                    }
                });
            }
        } else {
            // Server-given sizes are used as they are.
            showAdBySize(activity, adBeans, imageWidth, imageHeight);
        }
    }

    /**
     * Maps an ad size to layout style 1 or 2 through AdSizeHelper, builds the dialog and popup
     * content, creates both windows and reports readiness; a size that fits neither style triggers
     * a bounded reload.
     */
    private void showAdBySize(Activity activity, List<AdBean> adBeans, int imageWidth, int imageHeight) {
        int type;
        if (AdSizeHelper.isFirstSize(imageWidth, imageHeight)) {
            // A fitting size ends any retry series.
            retryCount = 0;
            type = 1;
            // calculateSize gives the on-screen content size; a null result fails with 2002 at
            // once and does not retry.
            Point point = AdSizeHelper.calculateSize(activity, imageWidth, imageHeight);
            if (point == null) {
                if (adListener != null) {
                    adListener.onAdFailed(new AdError(2002, "ad size Illegal"));
                }

                return;
            }
            // One bean gets the single layout and more than one gets the carousel; each is built
            // twice because each window needs its own view tree.
            if (1 == adBeans.size()) {
                dialogView = createSingleLayout(activity, type, point.x, point.y, adBeans.get(0));
                popupView = createSingleLayout(activity, type, point.x, point.y, adBeans.get(0));
            } else {
                dialogView = createListLayout(activity, type, point.x, point.y, adBeans);
                popupView = createListLayout(activity, type, point.x, point.y, adBeans);
            }
        } else if (AdSizeHelper.isSecondSize(imageWidth, imageHeight)) {
            retryCount = 0;
            type = 2;
            Point point = AdSizeHelper.calculateSize(activity, imageWidth, imageHeight);
            if (point == null) {
                if (adListener != null) {
                    adListener.onAdFailed(new AdError(2002, "ad size Illegal"));
                }

                return;
            }
            if (1 == adBeans.size()) {
                dialogView = createSingleLayout(activity, type, point.x, point.y, adBeans.get(0));
                popupView = createSingleLayout(activity, type, point.x, point.y, adBeans.get(0));
            } else {
                dialogView = createListLayout(activity, type, point.x, point.y, adBeans);
                popupView = createListLayout(activity, type, point.x, point.y, adBeans);
            }
        } else {
            AdLog.logInfo("BusinessClickEvent", "IADIImpl makeWin 都不符合条件，就放弃这次结果，重新请求");
            //这里就是： 当拿到的结果都不符合，不是第一样式，也不是第二样式，重新加载广告
            retryCount++;
            if (retryCount > maxRetry) {
                if (adListener != null) {
                    adListener.onAdFailed(new AdError(2002, "InterstitialAD non conformity"));
                }

                retryCount = 0;
                return;
            }

            // reload() does nothing while the dialog or the popup is showing, so a misfit result at
            // that time leaves the current ad in place.
            reload();
            return;
        }

        // Order matters: onAdLoaded fires first, then both windows are created from the winWidth
        // and winHeight the layout builds just set, and only then does onAdReady fire.
        if (adListener != null) {
            adListener.onAdLoaded();
        }

        AdLog.logInfo("BusinessClickEvent", "IADIImpl handlerAdSuccess:winWidth=" + winWidth + ",winHeight=" + winHeight);

        showDialog(winWidth, winHeight, dialogView);
        showPopup(winWidth, winHeight, popupView);

        if (adListener != null) {
            adListener.onAdReady();
        }
    }

    @Override
    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Values of 0 or less and Integer.MAX_VALUE are ignored, so setInterval(0) keeps the 6000 ms
     * default; only carousels built later use the new value.
     */
    @Override
    public void setInterval(int msecs) {
        if (msecs > 0 && msecs != Integer.MAX_VALUE) {
            interval = msecs;
        }
    }

    /**
     * Releases one tracked web view, ignoring null entries.
     */
    private void releaseBrowser(BrowserWebView browserView) {
        if (browserView != null) {
            browserView.release();
        }
    }

    /**
     * Small 30x15dp tag image placed at the top right of the content frame.
     */
    private ImageView createTagView(Activity activity) {
        int width = DensityUtils.dp2px(activity, 30);
        int height = DensityUtils.dp2px(activity, 15);
        int topMargin = DensityUtils.dp2px(activity, 10);
        ImageView tagView = new ImageView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.setMargins(0, topMargin, 0, 0);
        tagView.setLayoutParams(params);
        tagView.setScaleType(ImageView.ScaleType.FIT_XY);
        tagView.setImageBitmap(BitmapUtil.loadAsset(activity, "images/ic_red_tag_ad.png"));

        return tagView;
    }

    /**
     * Rounded, full-size image for the single-ad layout with a 10dp corner radius, loaded at the
     * bean's own width and height. A click is routed to onItemClick at position 0, which is the
     * only bean in that layout.
     */
    private RoundImageView createAdImageView(Activity activity, final AdBean adBean) {
        RoundImageView roundImage = new RoundImageView(activity);
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageViewParams.gravity = Gravity.CENTER;
        roundImage.setLayoutParams(imageViewParams);
        roundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        roundImage.setShape(2);
        roundImage.setRoundRadius(DensityUtils.dp2px(activity, 10));

        ImageManager.display(adBean.imageUrl, roundImage, adBean.width, adBean.height, this);

        roundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InterstitialAdImpl.this.onItemClick(view, 0, null);
            } //end onClick
        });

        return roundImage;
    }

    /**
     * Only builds the dialog; show() displays it. The back key cancels it, while a touch outside
     * does not. Showing fires onAdShown and any dismissal fires onAdDismissed.
     */
    private void showDialog(int width, int height, final View contentView) {

        dialog = new CustomDialog.DialogBuilder()
                .setContentView(contentView)
                .setGravity(Gravity.CENTER)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (adListener != null) {
                            adListener.onAdDismissed();
                        }
                    }
                })
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (adListener != null) {
                            adListener.onAdShown();
                        }
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .setSize(width, height)
                .create();

        // Makes the dialog window background transparent, so only the layout's own views are
        // visible around the content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    /**
     * The start event is sent on every call, but the popup is shown, the carousel started and the
     * impression reported only while it is hidden. onAdShown is called directly here because the
     * panel has a dismiss listener and no show listener. Needs a completed load, since it reads
     * adBeans.get(0).
     */
    @Override
    public void showPopupAd() {

        AdStatsReporter.sendDownloadStart("101", 0, "", positionId, slotId);

        if (!isPopupShowing()) {
            if (popupWindow == null) {
                // popupWindow is null after a dismiss; it is rebuilt from the stored popupView at
                // the size kept from the load.
                showPopup(winWidth, winHeight, popupView);
            }

            if (adListener != null) {
                adListener.onAdShown();
            }

            popupWindow.show();

            startFlipper();

            UrlReporter.reportImpression(adBeans.get(0), AdBean.Coordinate.createInvalid());

            AdStatsReporter.sendDownloadComplete("101", 0, "", positionId, slotId);
        }
    }

    /**
     * Dialog counterpart of showPopupAd(): the start event is sent on every call, and the rest
     * runs only while the dialog is hidden. Here onAdShown comes from the dialog's show listener,
     * and adBeans.get(0) again needs a completed load.
     */
    @Override
    public void show() {

        AdStatsReporter.sendDownloadStart("101", 0, "", positionId, slotId);

        if (!isDialogShowing()) {
            if (dialog == null) {
                showDialog(winWidth, winHeight, dialogView);
            }

            dialog.show();

            startFlipper();

            UrlReporter.reportImpression(adBeans.get(0), AdBean.Coordinate.createInvalid());

            AdStatsReporter.sendDownloadComplete("101", 0, "", positionId, slotId);
        }
    }

    /**
     * Null-safe; only the single-ad layouts leave flipper unset.
     */
    private void startFlipper() {
        if (flipper != null) {
            flipper.startAutoFlipping();
        }
    }

    private void stopFlipper() {
        if (flipper != null) {
            flipper.stopAutoFlipping();
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Dismissal fires onAdDismissed through the panel's listener, and clearing the field makes the
     * next showPopupAd() build a fresh panel.
     */
    @Override
    public void dismissPopupAd() {
        if (isPopupShowing()) {
            stopFlipper();

            popupWindow.dismiss();

            popupWindow = null;
        }
    }

    /**
     * Same steps as dismissPopupAd() for the dialog; clearing the field makes show() build a new
     * dialog next time.
     */
    private void dismissDialog() {
        if (isDialogShowing()) {
            stopFlipper();

            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Public entry point of the load chain, which showAdBySize also calls for its retries.
     */
    @Override
    public void reload() {
        // Skipped while the dialog or the popup is showing. If the activity has been collected, the
        // call ends with error 2002 instead of a request.
        if (!isDialogShowing() && !isPopupShowing()) {
            Activity activity = activityRef.get();
            if (null == activity) {
                if (adListener != null) {
                    adListener.onAdFailed(new AdError(2002, "activity be recycled"));
                }

                return;
            }

            loadAd(activity, slotId, positionId);
        }
    }

    //停止播放、释放网页并关闭弹窗
    public void reset() {
        // Tears down the content first and closes the windows last: the web page views are removed
        // and released, the carousel is stopped and emptied, and then both windows are dismissed,
        // each firing onAdDismissed if it was showing. No views are rebuilt here; a new reload()
        // builds fresh layouts.
        if (null != browserView) {
            container.removeAllViews();
            browserView.release();
        }

        // browserViews exists only after some carousel has been built, so single-ad loads skip
        // this block.
        if (null != browserViews) {
            if (null != flipper){
                flipper.stopAutoFlipping();
                flipper.removeAllViews();
            }

            for (TouchTrackingWebView webView : browserViews) {
                releaseBrowser(webView);
            }

            browserViews.clear();
        }

        dismissDialog();
        dismissPopupAd();
    }

    /**
     * Returns the bitmap unchanged to ImageManager.
     */
    @Override
    public Bitmap cacheBitmap(String url, Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public void showOn(String url, ImageView imageView, Bitmap bitmap) {

    }

    /**
     * Any image load error reported by ImageManager becomes ad error 5008, with the URL and
     * message formatted together.
     */
    @Override
    public void report(String url, int errorCode, String msg) {
        if (adListener != null) {
            adListener.onAdFailed(new AdError(5008, StringUtils.formatError(url, msg)));
        }
    }

    /**
     * A close notice from the carousel tears down the ad the same way the close buttons do.
     */
    @Override
    public void onClosed() {
        reset();
    }

    @Override
    public void onFlipNext(AutoViewFlipper flipper, int position) {

    }

    @Override
    public void onFlipPrevious(AutoViewFlipper flipper, int position) {

    }

    /**
     * Position indexes adBeans, so it relies on carousel children being added in bean order.
     * onAdClicked fires before the click handler runs, and onAdDownload fires after it, only for
     * beans whose interaction type opens an app.
     */
    @Override
    public void onItemClick(View view, int position, AutoViewFlipper flipper) {
        if (adListener != null) {
            adListener.onAdClicked();
        }
        AdBean adBean = adBeans.get(position);
        ClickEventHandler.onInterstitialClick((ClickTrackingImageView)view, adBean);
        if (SplashActionType.ACTION_OPEN_APP == adBean.interactionType && adListener != null) {
            adListener.onAdDownload();
        }
    }
}
