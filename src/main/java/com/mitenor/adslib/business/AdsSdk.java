/*
 * Sets up the ad SDK: init requires a non-empty aid, stores it, prepares stats reporting and the
 * image cache, and registers a package-install listener. When a package is installed, the listener
 * looks up the install record saved for that package in AppInstallStore. It reports install
 * completion and the record's replacement URLs, then deletes the record. initCore separately
 * releases the image manager and starts the install monitor.
 */
package com.mitenor.adslib.business;

import android.content.Context;

import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.business.ads.common_ad.AdIdStore;
import com.mitenor.adslib.business.ads.common_ad.entities.AdBean;
import com.mitenor.adslib.business.click.AdStatsReporter;
import com.mitenor.adslib.business.click.UrlReporter;
import com.mitenor.adslib.business.error.AdsConfigException;
import com.mitenor.adslib.business.install.AppInstallStore;
import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.business.monitor.PackageInstallMonitor;

import java.util.List;

public class AdsSdk {
    private AdsSdk() {}


    public static void initCore(Context context) {
        ImageManager.release();
        PackageInstallMonitor.getInstance().start(context);

    }
    /**
     * 注册广告sdk
     *
     * @param aid 注册时候的id
     */
    public static void init(Context context, String aid, String imsi) {
        // The aid check runs first, so an empty aid throws AdsConfigException before anything is
        // stored or registered.
        if (StringUtils.isEmpty(aid)) {
            //aid是必填的字段
            throw new AdsConfigException(StringUtils.errorMessage(aid));
        }
        AdIdStore.setAid(context, aid);
        AdStatsReporter.initSdk(context, imsi);
        // A tenth of the max heap in bytes; a 256 MB heap gives about 25.6 MB.
        ImageManager.init(context, null, (int) (Runtime.getRuntime().maxMemory() / 10));

        //注册安装监听
        PackageInstallMonitor.getInstance().register(context);
        // The callback reads the persisted records afresh on each install event, so records saved
        // after init are still matched.
        PackageInstallMonitor.getInstance().addCallback(new PackageInstallMonitor.InstallCallback() {
            @Override
            public void onInstalled(String pkg) {
                //广告已经安装，回调中上报installComplete事件
                List<AppInstallStore.AppInstallRecord> mAppInstallRecordList = AppInstallStore.loadAll(context);
                if (mAppInstallRecordList == null || mAppInstallRecordList.isEmpty()) {
                    return;
                }
                int size = mAppInstallRecordList.size();
                int index = -1;
                // Only the first record whose pkg equals the installed package is used; with
                // duplicates for one package, each install event handles and removes just one.
                for (int i = 0; i < size; i++) {
                    if (pkg.equals(mAppInstallRecordList.get(i).pkg)) {
                        index = i;
                        break;
                    }
                }
                // Installs of packages with no saved record are ignored.
                if (-1 == index) {
                    return;
                }
                //安装完成之后，上报installComplete
                AppInstallStore.AppInstallRecord appInstallRecord = mAppInstallRecordList.get(index);
                String actionTypeId = appInstallRecord.actionTypeId;
                int interactionType = appInstallRecord.interactionType;
                String clickUrl = appInstallRecord.clickUrl;
                String sid = appInstallRecord.sid;
                String aid = appInstallRecord.aid;
                AdStatsReporter.sendInstallComplete(actionTypeId, interactionType, clickUrl, sid, aid, pkg);
                AdLog.logInfo("BusinessClickEvent", "Rvbx onAppInstall: 安装完成上报 aid=" + aid + ",sid=" + sid + ",target=" + appInstallRecord.toString());
                //上报安装完成的地址
                List<AdBean.ReplaceUrlBean> replaceUrlList = appInstallRecord.replaceUrlList;
                // Replacement URLs are reported with the coordinate and clickId saved in the
                // record.
                UrlReporter.reportUrls(replaceUrlList,appInstallRecord.coordinate, appInstallRecord.clickId);
                //进行释放对应的该安装数据
                AppInstallStore.remove(context, pkg);
            }

            // Uninstall events are ignored.
            @Override
            public void onRemoved(String pkg) {

            }
        });
    }
}
