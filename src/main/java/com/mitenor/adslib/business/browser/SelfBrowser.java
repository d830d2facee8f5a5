/*
 * An Activity that shows one BrowserWebView under a thin progress bar, used either to open a plain
 * URL or to open an ad's landing page from an AdBean passed in the intent. onCreate builds the
 * layout in code, binds itself as page-load and download listener, then picks the URL from the
 * extras; the page callbacks show, advance and hide the progress bar. Downloads started by the
 * page go through Downloader and are reported through ClickEventHandler, and a completed download
 * is installed and closes the Activity. onDestroy detaches and releases the WebView and clears
 * InputMethodManager references to this Activity's views.
 */
package com.mitenor.adslib.business.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.download.core.Downloader;
import com.download.core.listener.DownloadCallback;
import com.download.core.model.DownloadTask;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.click.ClickEventHandler;
import com.mitenor.adslib.util.ApkUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.ViewUtils;

import java.lang.reflect.Field;

import org.json.JSONException;

public class SelfBrowser extends Activity implements BrowserWebView.DownloadFileListener, BrowserWebView.PageLoadListener {

    private BrowserWebView wv;
    private ProgressBar pb;
    private String url;

    /**
     * Filled only in the ad path of onCreate from the extras that launch and launchWithUrl put in.
     */
    private AdBean adBean;
    private int clickType;
    private AdBean.ReplaceUrlBean replaceUrlBean;

    /**
     * Set at the end of onDestroy so a download that completes later does not call finish() on a
     * destroyed Activity.
     */
    private boolean destroyed = false;
    private boolean pageLoading = false;

    /**
     * Ad entry without a URL: onCreate then builds one from the bean's clickUrl.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void launch(Context activity, int clickType, AdBean adBean) {
        Intent intent = new Intent(activity, SelfBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_click_type", clickType);
        intent.putExtra("key_extra_adbean", adBean);
        activity.startActivity(intent);
    }

    /**
     * Ad entry with a ready URL under key_real_url, which onCreate loads in place of the bean's
     * clickUrl.
     */
    public static void launchWithUrl(Context activity, int clickType, String realUrl, AdBean adBean) {
        Intent intent = new Intent(activity, SelfBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_click_type", clickType);
        intent.putExtra("key_real_url", realUrl);
        intent.putExtra("key_extra_adbean", adBean);
        activity.startActivity(intent);
    }

    /**
     * Plain entry: KEY_EXTRA_URL is checked first in onCreate, so when it is set the ad extras are
     * not read.
     */
    public static void launchUrl(Context activity, String url) {
        Intent intent = new Intent(activity, SelfBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_EXTRA_URL", url);
        activity.startActivity(intent);
    }

    /**
     * Uses reflection to null InputMethodManager fields that still point at a view of destContext,
     * so the destroyed Activity can be collected. Fields are tried in order; the first one holding
     * a view from another context ends the loop, since another screen is then in front. A missing
     * or inaccessible field is logged and the next one is tried.
     */
    public static void clearInputMethodLeak(Context destContext) {
        if (destContext == null)
            return;
        InputMethodManager imm = (InputMethodManager) destContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        String[] fieldNames = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field field = null;
        Object value = null;
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            try {
                field = imm.getClass().getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                value = field.get(imm);
                if (value != null && value instanceof View) {
                    View view = (View) value;
                    if (view.getContext() == destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        field.set(imm, null); // 置空，破坏掉path to gc节点
                    } else {
                        // 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑,也就不用继续for循环了
                        return;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void startDownload(String url) {
        // One invalid coordinate is shared by the start, failure and completion reports, as a
        // page-triggered download has no touch position.
        final AdBean.Coordinate coordinate = AdBean.Coordinate.createInvalid();
        ClickEventHandler.reportDownloadStart(clickType, this, adBean, coordinate);

        Downloader.start(url, this, new DownloadCallback() {
            @Override
            public void onProgress(DownloadTask task, int completed, int total) {
            }

            @Override
            public void onStart(DownloadTask task) {

            }

            @Override
            public void onFailure(DownloadTask task, int errCode, String msg) {

                AdLog.logInfo("BusinessClickEvent", "SelfBrowser onDownloadFailure: errorNo=" + errCode + ",msg=" + msg);
                ClickEventHandler.reportDownloadFailure(clickType, SelfBrowser.this, adBean, coordinate);
            }

            @Override
            public void onComplete(DownloadTask task, int completed) {

                // Installation is started before the package name is read from the same file; both
                // reports then carry that name.
                ApkUtil.install(SelfBrowser.this, task.filePath);
                String packageName = ApkUtil.getPackageNameFromApk(SelfBrowser.this, task.filePath);
                ClickEventHandler.reportDownloadComplete(clickType, SelfBrowser.this, adBean, packageName, coordinate);
                ClickEventHandler.saveInstallRecord(clickType, SelfBrowser.this, adBean, packageName, coordinate);

                // The download can complete after the Activity is gone, and finish() is skipped
                // then.
                if (!destroyed) {
                    finish();
                }
            }
        });
    }

    /**
     * Vertical layout: a 1dp progress bar on top, hidden at first, then the WebView filling the
     * rest.
     */
    private View createLayout() {

        // Root.
        LinearLayout layoutRoot = new LinearLayout(this);

        LayoutParams rootParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutRoot.setLayoutParams(rootParams);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        // ProgressBar.
        pb = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);

        // 1dp converted to pixels; the same height is reused as the WebView's bottom margin.
        int pbHeight = DensityUtils.dpToPx(this, 1);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, pbHeight);
        pb.setLayoutParams(pbParams);
        // Max 100 matches the 0 to 100 progress that onProgressChanged passes straight through.
        pb.setMax(100);
        pb.setProgress(0);
        pb.setProgressDrawable(new ColorDrawable(Color.parseColor("#1296DB")));
        pb.setBackgroundColor(Color.WHITE);
        pb.setVisibility(View.GONE);
        layoutRoot.addView(pb);

        // WebView.
        wv = new BrowserWebView(this);
        LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        wvParams.setMargins(0, 0, 0, pbHeight);
        wv.setLayoutParams(wvParams);
        layoutRoot.addView(wv);

        return layoutRoot;
    }

    /**
     * Also called from shouldOverrideUrlLoading, so the bar can appear as soon as navigation
     * begins, before onPageStarted.
     */
    private void showProgress() {
        if (pb != null && pb.getVisibility() != View.VISIBLE) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets to 0 so the next load grows from the start instead of the last value.
     */
    private void hideProgress() {
        pb.setProgress(0);
        ViewUtils.setVisibility(pb, View.GONE);
    }

    /**
     * Only these two listeners are set; the title/icon listener stays null, so those callbacks are
     * dropped.
     */
    void bindListeners() {
        wv.setOnDownloadFileListener(this);
        wv.setOnPageLoadListener(this);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (pb == null)
            return;

        // Progress is applied only while the bar is visible, that is between a start and the
        // matching finish or error.
        if (pb.getVisibility() == View.VISIBLE) {
            pb.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        hideProgress();
        pageLoading = false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageLoading = true;

        showProgress();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        AdLog.logInfo("SelfBrowser", "SelfBrowser onDownloadStart:下载开始 url=" + url);
        startDownload(url);
    }

    /**
     * Returning false lets BrowserViewClient's scheme handling run: http and https load in place,
     * other schemes go to an external app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        pageLoading = false;

        // 只能让底层框架处理页面加载
        showProgress();

        return false;
    }

    // WebViewClient相关回调
    @Override
    public void onPageFinished(WebView view, String url) {

        hideProgress();
        pageLoading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createLayout());

        bindListeners();

        Intent launcherIntent = getIntent();

        // 加载Url链接
        url = launcherIntent.getStringExtra("KEY_EXTRA_URL");
        if (!TextUtils.isEmpty(url)) {
            // After recreation the state saved in onSaveInstanceState is restored instead of
            // loading afresh.
            if (savedInstanceState != null) {
                wv.restoreState(savedInstanceState);
            } else {
                wv.loadUrl(url);
            }
        } else { // 否则就是加载具体广告
            this.url = launcherIntent.getStringExtra("key_real_url");
            adBean = launcherIntent.getParcelableExtra("key_extra_adbean");
            clickType = launcherIntent.getIntExtra("key_click_type", -1);

            // Neither a URL nor an AdBean means nothing to show, so the Activity closes at once.
            if (null == adBean) {
                finish();
            } else {
                replaceUrlBean = adBean.clickUrl;

                if (savedInstanceState != null) {
                    wv.restoreState(savedInstanceState);
                } else {
                    if (!TextUtils.isEmpty(url)) {
                        wv.loadUrl(url);
                    } else {
                        // No real URL: the bean's click URL is filled with an invalid coordinate,
                        // since no click position is known here.
                        String repUrl = AdBean.ReplaceUrlBean.replaceCoordinates(
                                replaceUrlBean, AdBean.Coordinate.createInvalid());
                        wv.loadUrl(repUrl);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The view is removed from its parent before release() destroys it; any exception is
        // printed so the input-method cleanup and the destroyed flag still run.
        try {
            super.onDestroy();
            if (null != wv) {

                ViewParent parent = wv.getParent();
                if (null != parent) {
                    ViewGroup group = (ViewGroup) parent;
                    group.removeView(wv);
                }

                wv.release();
                wv = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearInputMethodLeak(this);
        destroyed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;

        // Back walks the WebView history first and reaches the Activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Pairs with restoreState in onCreate; wv is null once onDestroy has run.
        if (wv != null) {
            wv.saveState(outState);
        }
    }
}
