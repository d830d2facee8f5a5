package com.mitenor.adslib.business.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.download.core.Downloader;
import com.download.core.listener.DownloadCallback;
import com.download.core.model.DownloadTask;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.ads.quit.QuitListParser;
import com.mitenor.adslib.business.ads.splash.SplashActionType;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.business.install.AppInstallStore;
import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;
import com.mitenor.adslib.net.task.HttpTask;
import com.mitenor.adslib.util.ApkUtil;
import com.mitenor.adslib.util.UrlOpener;

import java.util.List;

/**
 * What an ad click does, and the reports of the downloads and installs that follow it.
 * The click type is the one each ad passes to SelfBrowser: 3 banner, 1 interstitial, 2 splash.
 */
public class ClickEventHandler {

    private ClickEventHandler() {}

    /** Banner image click. */
    public static void onBannerClick(ClickTrackingImageView view, AdBean bean) {
        onClick(view, bean, 3);
    }

    /** Interstitial image click. */
    public static void onInterstitialClick(ClickTrackingImageView view, AdBean bean) {
        onClick(view, bean, 1);
    }

    /** Splash image click. */
    public static void onSplashClick(ClickTrackingImageView view, AdBean bean) {
        onClick(view, bean, 2);
    }

    /**
     * Reports the click to the ad's click monitors, then opens the deeplink if an app takes it,
     * else the click url: interaction type 2 in SelfBrowser, 1 in the system browser.
     */
    private static void onClick(ClickTrackingImageView view, AdBean bean, int clickType) {
        Context context = view.getContext();
        AdBean.Coordinate coordinate = AdBean.Coordinate.fromEvent(view.getClickLoc());
        UrlReporter.reportUrls(bean.clickMonitorUrls, coordinate, null);

        if (!TextUtils.isEmpty(bean.deeplink)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.deeplink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }
        String url = AdBean.ReplaceUrlBean.replaceCoordinates(bean.clickUrl, coordinate);
        if (SplashActionType.ACTION_OPEN_BROWSER == bean.interactionType) {
            SelfBrowser.launchWithUrl(context, clickType, url, bean);
        } else if (SplashActionType.ACTION_OPEN_APP == bean.interactionType) {
            UrlOpener.openUrl(context, url);
        }
    }

    /**
     * Downloads each app of the quit list and hands it to the installer; its click logs are sent.
     */
    public static void startDownloads(final Context context, List<QuitListParser.QuitItem> items) {
        for (QuitListParser.QuitItem item : items) {
            sendGetRequests(item.clickLogUrls);
            Downloader.start(item.url, context, new DownloadCallback() {
                @Override
                public void onProgress(DownloadTask task, int completed, int total) {
                }

                @Override
                public void onStart(DownloadTask task) {
                }

                @Override
                public void onFailure(DownloadTask task, int errCode, String msg) {
                    AdLog.logInfo("BusinessClickEvent", "startDownloads onFailure: errorNo=" + errCode + ",msg=" + msg);
                }

                @Override
                public void onComplete(DownloadTask task, int completed) {
                    ApkUtil.install(context, task.filePath);
                }
            });
        }
    }

    /**
     * Fire-and-forget GETs; a null list sends nothing.
     */
    public static void sendGetRequests(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                new HttpTask<>(url, null, new ReportCallback(url)).start();
            }
        }
    }

    /** A download started from the ad's page. */
    public static void reportDownloadStart(int clickType, Context context, AdBean bean, AdBean.Coordinate coordinate) {
        if (bean == null) {
            return;
        }
        UrlReporter.reportUrls(bean.downloadStartUrls, coordinate, null);
    }

    /** The download failed. */
    public static void reportDownloadFailure(int clickType, Context context, AdBean bean, AdBean.Coordinate coordinate) {
        AdLog.logInfo("BusinessClickEvent", "download failed: clickType=" + clickType
                + ",clickUrl=" + (bean == null ? null : bean.clickUrl.url));
    }

    /** The download completed and the installer was started. */
    public static void reportDownloadComplete(int clickType, Context context, AdBean bean, String pkg, AdBean.Coordinate coordinate) {
        if (bean == null) {
            return;
        }
        UrlReporter.reportUrls(bean.downloadCompleteUrls, coordinate, null);
        UrlReporter.reportUrls(bean.installStartUrls, coordinate, null);
    }

    /**
     * Keeps the install record of the package, which AdsSdk reports once the package is installed.
     */
    public static void saveInstallRecord(int clickType, Context context, AdBean bean, String pkg, AdBean.Coordinate coordinate) {
        if (bean == null || TextUtils.isEmpty(pkg)) {
            return;
        }
        String sid;
        String actionTypeId;
        if (3 == clickType) {
            sid = AdIdStore.getBannerSid(context);
            actionTypeId = "301";
        } else if (1 == clickType) {
            sid = AdIdStore.getChaPingSid(context);
            actionTypeId = "101";
        } else {
            sid = AdIdStore.getKaiPingSid(context);
            actionTypeId = "102";
        }
        String clickUrl = AdBean.ReplaceUrlBean.replaceCoordinates(bean.clickUrl, coordinate);
        AppInstallStore.save(context, new AppInstallStore.AppInstallRecord(actionTypeId, pkg,
                bean.interactionType, clickUrl, sid, AdIdStore.getAid(context),
                bean.installCompleteUrls, coordinate, null));
    }
}
