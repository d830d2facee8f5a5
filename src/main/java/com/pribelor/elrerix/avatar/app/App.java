/*
 * Application subclass that starts a lifecycle SDK and the store SDK on an IO thread, copies
 * bundled asset folders into private storage, and sets up analytics, sharing and ads in init. The
 * asset copy finishes asynchronously and then fills searchPaths, which findResource walks to turn
 * a file name into a path. ConfigRepository, created here, uses that lookup while it parses its
 * config, so its results depend on whether the copy has finished. A static instance lets other
 * code reach the application, and onDestory clears it and releases both SDKs.
 */
package com.pribelor.elrerix.avatar.app;

import static com.pribelor.elrerix.avatar.mvp.AppConstants.AD_APP_ID;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.AD_PLACEMENT_ID;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.QQ_APP_ID;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.QQ_APP_KEY;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.WEIBO_APP_KEY;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.WEIBO_APP_SECRET;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.WEIBO_REDIRECT_URL;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.WEIXIN_APP_ID;
import static com.pribelor.elrerix.avatar.mvp.AppConstants.WEIXIN_APP_SECRET;

import android.content.Context;
import android.text.TextUtils;

import com.pribelor.elrerix.avatar.config.EffectConfig;
import com.pribelor.elrerix.avatar.config.ConfigRepository;
import com.pribelor.elrerix.avatar.sdk.SdkLifecycle;
import com.pribelor.elrerix.avatar.util.AssetUtil;
import com.mitenor.adslib.business.AdsSdk;
import com.prirara.basic.app.BaseApplication;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.FilePathUtil;
import com.prirara.basic.utils.LogUtil;
import com.prirara.store.sdk.StoreSDK;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Subscriber;

public class App extends BaseApplication {

    /**
     * Directories that findResource checks in order. The list stays empty until the copy in
     * loadResources completes, so early lookups take the fallback branch.
     */
    private List<String> searchPaths;
    private static App instance;
    private ConfigRepository configRepository;
    private String completeDir;
    private String magicDir;
    private boolean resourcesReady;

    @Override
    protected void init() {

        instance = this;
        searchPaths = new ArrayList<>();

        // The SDK setup runs on an IO thread so init does not block on it. The emission only
        // triggers the debug log and nothing waits for it, so code after this call cannot assume
        // the store SDK is ready.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                SdkLifecycle.init();
                StoreSDK.sdkInit(App.getInstance());
                subscriber.onNext(subscriber);
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        LogUtil.debug(App.this.getClass(), "初始化魔贴商店完成");
                    }
                });

        // Started before the repository so the resource copy is already under way when the config
        // parse begins, although the two still run concurrently.
        loadResources();
        getConfigRepository();
        //初始化友盟SDK
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        configurePlatforms();

        UMShareAPI.get(this);

        //初始化广告SDK
        AdsSdk.init(this, AD_APP_ID, AD_PLACEMENT_ID);
    }

    private void configurePlatforms() {
        // 第三方平台配置
        PlatformConfig.setWeixin(WEIXIN_APP_ID, WEIXIN_APP_SECRET);
        PlatformConfig.setQQZone(QQ_APP_ID, QQ_APP_KEY);
        PlatformConfig.setSinaWeibo(WEIBO_APP_KEY, WEIBO_APP_SECRET, WEIBO_REDIRECT_URL);
    }

    public void loadResources() {
        // Each of the four asset folder names is mapped to its directory under the magic dir. A
        // folder is copied from assets only when that directory does not exist yet, so an existing
        // directory is never refreshed.
        Observable.just("shader", "frames", "filter", "thumbnail")
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String name) {
                        String dir = getMagicDir() + name + File.separator;
                        if (!new File(dir).exists()) {
                            AssetUtil.copyAssetDir(getApplicationContext(), name,
                                    getMagicDir() + File.separator + name);
                        }
                        return dir;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> dirList) {
                        // Set on the main thread in the same callback that fills the list, so a
                        // main-thread reader that sees true also sees the filled paths.
                        resourcesReady = true;
                        searchPaths.addAll(dirList);
                        searchPaths.add(getMagicDir());
                        searchPaths.add(EffectConfig.EFFECT_DIR);
                    }
                });
    }

    public boolean isResourcesReady() {
        return resourcesReady;
    }

    public List<String> getSearchPaths() {
        return searchPaths;
    }

    /**
     * Returns the first search path where the file exists, or null if none has it. While the list
     * is still empty, it returns the thumbnail-folder path without checking that the file exists;
     * for example "a.png" yields magicDir + "thumbnail/a.png".
     */
    public String findResource(String resourceName) {
        List<String> paths = getSearchPaths();
        if (!CollectionUtil.isEmpty(paths)) {
            for (String searchPath : paths) {
                String path = searchPath + File.separator + resourceName;
                if (new File(path).exists()) {
                    return path;
                }
            }
        } else {
            return getMagicDir() + "thumbnail" + File.separator + resourceName;
        }

        return null;
    }

    @Override
    protected boolean isDebugModel() {
        return true;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Lazily created on first call; construction starts the repository's asynchronous config load.
     */
    public ConfigRepository getConfigRepository() {
        if (configRepository == null) {
            configRepository = new ConfigRepository();
        }

        return configRepository;
    }


    public boolean isTestMode() {
        return false;
    }

    @Override
    protected void onDestory() {
        instance = null;

        SdkLifecycle.release();
        StoreSDK.release();
    }

    public String getCompleteDir() {

        // Resolved once and cached in the field, and only rebuilt while the cached value is empty.
        if (TextUtils.isEmpty(completeDir)) {
            completeDir = FilePathUtil.makeFilePath(this.getApplicationContext(), getDir("complete", Context.MODE_PRIVATE).
                    getAbsolutePath(), null);
        }
        return completeDir;
    }

    public String getMagicDir() {
        if (TextUtils.isEmpty(magicDir)) {
            magicDir = FilePathUtil.makeFilePath(this.getApplicationContext(), getDir("magic", Context.MODE_PRIVATE).
                    getAbsolutePath(), null);
        }
        return magicDir;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AdsSdk.initCore(this);
    }
}
