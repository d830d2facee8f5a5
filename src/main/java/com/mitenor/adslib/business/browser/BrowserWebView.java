/*
 * A WebView subclass that sets its configuration once in the constructor and then passes
 * page-load, title/icon and download events from the platform callbacks on to up to three optional
 * listeners held in fields. Its own WebViewClient and WebChromeClient subclasses reach the view
 * through a WeakReference and read the listener fields on each callback, so a listener set or
 * cleared later takes effect from the next event. On pre-KitKat devices images are held back until
 * the first page finishes. release() drops the listeners and tears the view down, and the instance
 * is not usable afterwards.
 */
package com.mitenor.adslib.business.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitenor.adslib.business.logging.AdLog;

import java.lang.ref.WeakReference;

public class BrowserWebView extends WebView implements DownloadListener {

    // 下载相关回调
    private DownloadFileListener downloadFileListener;
    /**
     * Receives load progress, errors, start/finish and URL-override decisions; when it is null,
     * shouldOverrideUrlLoading falls through to the built-in web-scheme and intent handling.
     */
    private PageLoadListener pageLoadListener;
    private TitleLogoListener titleLogoListener;

    /**
     * Fed from this view's onDownloadStart with the arguments unchanged; the view itself starts no
     * download.
     */
    public interface DownloadFileListener {
        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    }

    public interface PageLoadListener {
        void onProgressChanged(WebView view, int newProgress);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        // WebViewClient相关回调
        void onPageStarted(WebView view, String url, Bitmap favicon);

        /**
         * Return true to claim the URL; false lets BrowserViewClient apply its own scheme rules.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onPageFinished(WebView view, String url);
    }

    public interface TitleLogoListener {
        void onReceivedTitle(WebView view, String title);

        void onReceivedIcon(WebView view, Bitmap icon);
    }

    ///////////////////////////////////////////////////////////////////////

    public BrowserWebView(Context context) {
        super(context);
        initSettings(context);
    }

    /**
     * Called once from the constructor, so every instance starts with JavaScript, DOM storage and
     * app cache enabled, storage paths under the app's files and cache dirs, and both clients and
     * the download listener attached.
     */
    private void initSettings(Context context) {

        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath(context.getFilesDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(true); // 允许加载本地html文件

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        // Before API 19 image loading starts off and is switched on in onPageFinished, so the
        // first page's text renders before its images are fetched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 19
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        setWebViewClient(new BrowserViewClient(this));
        setDownloadListener(this);
        setWebChromeClient(new BrowserChromeClient(this));

        // From API 11 on the view draws with a software layer, which turns off hardware
        // acceleration for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // 11
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Listeners are cleared first so callbacks arriving during teardown reach no caller; destroy()
     * comes last because the WebView must not be used after it.
     */
    public void release() {

        if (null != downloadFileListener) {
            downloadFileListener = null;
        }

        if (null != pageLoadListener) {
            pageLoadListener = null;
        }

        if (null != titleLogoListener) {
            titleLogoListener = null;
        }

        getSettings().setJavaScriptEnabled(false);
        clearHistory();
        stopLoading();
        clearView();
        removeAllViews();
        destroy();
    }

    ///////////////////////////////////////////////////////////////////////
    // DownloadListener
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {

        // A download started by the page is dropped silently when no listener is set.
        if (null != downloadFileListener) {
            downloadFileListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public void setOnDownloadFileListener(DownloadFileListener downloadFileListener) {
        this.downloadFileListener = downloadFileListener;
    }

    public void setOnPageLoadListener(PageLoadListener pageLoadListener) {
        this.pageLoadListener = pageLoadListener;
    }

    public void setOnReceiveTitleLogoListener(TitleLogoListener titleLogoListener) {
        this.titleLogoListener = titleLogoListener;
    }

    ///////////////////////////////////////////////////////////////////////
    // WebViewClient.
    ///////////////////////////////////////////////////////////////////////
    private static class BrowserViewClient extends WebViewClient {

        private static final String TAG = BrowserViewClient.class.getSimpleName();
        /**
         * Weak so the client, which the WebView keeps, adds no strong path back to the view; each
         * callback checks for a cleared reference before use.
         */
        private WeakReference<BrowserWebView> webViewRef;

        public BrowserViewClient(BrowserWebView bwv) {
            webViewRef = new WeakReference<>(bwv);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                // Undoes the pre-KitKat hold on images from initSettings; on later versions the
                // flag is already true and this step is skipped.
                if (!bwv.getSettings().getLoadsImagesAutomatically()) {
                    bwv.getSettings().setLoadsImagesAutomatically(true);
                }

                if (null != bwv.pageLoadListener) {
                    bwv.pageLoadListener.onPageFinished(view, url);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                if (null != bwv.pageLoadListener) {
                    bwv.pageLoadListener.onPageStarted(view, url, favicon);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                if (null != bwv.pageLoadListener) {
                    bwv.pageLoadListener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Any certificate error cancels the load, so the page fails instead of going ahead.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // With the view already collected, false leaves the load to the WebView.
            BrowserWebView bwv = webViewRef.get();
            if (null == bwv)
                return false;

            boolean handled = false;

            if (null != bwv.pageLoadListener) {
                handled = bwv.pageLoadListener.shouldOverrideUrlLoading(view, url);
            }

            if (handled) {
                return true;
            }

            Context context = bwv.getContext();
            try {

                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                // Otherwise allow the OS to handle things like tel, mailto, etc.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // startActivity throws when no installed app handles the URI; the catch logs that
                // case.
                context.startActivity(intent);
                return true;

            } catch (Exception ex) {
                AdLog.logInfo(TAG, "内置浏览器加载html5时,html5要求启动第三方应用时失败,推测可能是没安装这个应用" + ex.getMessage());
            }
            // Reached only after the exception; true still marks the URL as handled, so the
            // WebView does not try to load the non-web scheme itself.
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // WebChromeClient.
    ///////////////////////////////////////////////////////////////////////
    private static class BrowserChromeClient extends WebChromeClient {

        private WeakReference<BrowserWebView> webViewRef;

        public BrowserChromeClient(BrowserWebView bwv) {
            webViewRef = new WeakReference<>(bwv);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress, like the client callbacks, goes to pageLoadListener; title and icon go to
            // titleLogoListener.
            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                if (null != bwv.pageLoadListener) {
                    bwv.pageLoadListener.onProgressChanged(view, newProgress);
                }
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {

            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                if (null != bwv.titleLogoListener) {
                    bwv.titleLogoListener.onReceivedIcon(view, icon);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            BrowserWebView bwv = webViewRef.get();
            if (null != bwv) {
                if (null != bwv.titleLogoListener) {
                    bwv.titleLogoListener.onReceivedTitle(view, title);
                }
            }
        }
    }
}
