/*
 * Holds process-wide store state as a singleton: client credentials, the record DAO, the download
 * manager, private "magic" and "crt" folders, and the auth and device tokens. sdkInit creates the
 * instance once and runs buildConfig. buildConfig sets up the folders, deletes orphan records and
 * starts a token request through TokenRequester. The TokenRequester callbacks update the tokens
 * and the org/app names and notify the registered RefreshTokenDelegates. Other classes in this
 * package reach the state through getManager, which returns null before sdkInit and after release.
 */
package com.prirara.store.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.database.RecordDao;
import com.prirara.store.database.SqliteRecordDao;
import com.prirara.store.download.DownloadManager;
import com.prirara.store.util.CollectionUtils;
import com.prirara.store.util.LogUtil2;
import com.prirara.store.util.MetaDataReader;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreSDK {

    /**
     * Keys passed to MetaDataReader when no client id or secret is given.
     */
    private static final String STORE_CLIENT_ID = "store.clientId";

    private static final String STORE_CLIENT_SECRET = "store.clientSecret";

    private static final String TAG = StoreSDK.class.getSimpleName();

    // 应用 唯一ID
    private String mClientId;
    // 应用 唯一 SECRET
    private String mClientSecret;
    // 下载组件
    private DownloadManager mDownloadManager;
    // 工程 token
    private String mToken;
    // 设备 token
    private String mDeviceToken;
    // 效果 根文件夹目录
    private String mEffectFolderPath;
    // CRT 根文件夹目录
    private String mCrtFolderPath;
    // 应用上下文 Context
    private Context mAppContext;
    // 数据库操作类
    private RecordDao mDao;
    // 刷新 Token 对象
    private TokenRequester mTokenRequester;
    // 刷新 Token 是否成功
    private boolean isRefreshTokenSucc = false;
    // 锁对象, 考虑多线程
    private final Object mLock = new Object();
    // 是否开启 LOG
    private boolean mEnableLog = false;

    private String mOrgName;

    private String mAppName;

    /**
     * The singleton instance. getManager reads it without locking.
     */
    private static StoreSDK mStoreSDK;

    /**
     * The last config passed to a token request. refreshToken() with no argument reuses it.
     */
    private StoreConfig mRefreshTokenParam;

    private String mCrtCustomPath;

    /**
     * Created in buildConfig as a copy-on-write list, so callback can iterate it while delegates
     * are added or removed.
     */
    private List<RefreshTokenDelegate> mOnRefreshTokenDelegateList;

    private StoreSDK(Context context) {
        this(context,
                MetaDataReader.getMetaData(context, STORE_CLIENT_ID),
                MetaDataReader.getMetaData(context, STORE_CLIENT_SECRET));

    }

    /**
     * checkClient throws IllegalArgumentException when either credential is empty, so sdkInit
     * fails and mStoreSDK stays null.
     */
    private StoreSDK(Context context, String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mAppContext = context.getApplicationContext();
        checkClient();
    }

    public static StoreSDK sdkInit(Context context) {
        return sdkInit(context, null);
    }

    public static StoreSDK sdkInit(Context context, String customPath) {
        return sdkInit(context, customPath,
                null, null);
    }

    /**
     * Only the first successful call builds the instance. Later calls return it and ignore every
     * argument, including a different customPath. An empty clientId or clientSecret falls back to
     * MetaDataReader.
     */
    public static StoreSDK sdkInit(Context context, String customPath,
            String clientId, String clientSecret) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (mStoreSDK == null) {
            synchronized (StoreSDK.class) {

                if (TextUtils.isEmpty(clientId)) {
                    clientId = MetaDataReader.getMetaData(context,
                            STORE_CLIENT_ID);
                }//if

                if (TextUtils.isEmpty(clientSecret)) {
                    clientSecret = MetaDataReader.getMetaData(context,
                            STORE_CLIENT_SECRET);
                }//if
                mStoreSDK = new StoreSDK(context, clientId, clientSecret);
                // buildConfig must run after mStoreSDK is assigned, because it checks getManager()
                // and does nothing while that is null.
                mStoreSDK.buildConfig(customPath);
                mStoreSDK.mCrtCustomPath = customPath;
            }
        }
        return mStoreSDK;
    }

    private void buildConfig(String customPath) {
        if (mAppContext != null && getManager() != null) {
            synchronized (mLock) {
                Log.d("TAG", "sdk version 1.0");
                // mEnableLog is still false at this point, so logging starts disabled until
                // setEnableLog is called.
                LogUtil2.setEnabled(mEnableLog);
                mCrtCustomPath = customPath;
                mDao = new SqliteRecordDao(mAppContext);

                // Cached tokens from ConfigPrefs give getToken a value before the new token
                // request answers.
                mToken = ConfigPrefs.getInstance().getAuthToken();
                mDeviceToken = ConfigPrefs.getInstance().getDeviceToken();

                File folder = mAppContext.getDir("magic", Context.MODE_PRIVATE);
                if (folder != null) {
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    mEffectFolderPath = folder.getAbsolutePath();
                }//if

                File crtFolder = mAppContext.getDir("crt",
                        Context.MODE_PRIVATE);
                if (crtFolder != null) {
                    if (!crtFolder.exists())
                        crtFolder.mkdirs();
                    mCrtFolderPath = crtFolder.getAbsolutePath();
                }//if
                // Orphan records are removed before the token request and before the download
                // manager is attached.
                getDao().deleteOrphans();
                // mRefreshTokenParam is still null at this point, so the first request uses
                // TokenRequester's default config.
                refreshToken();
                mDownloadManager = DownloadManager.getInstance();
                mOnRefreshTokenDelegateList = new CopyOnWriteArrayList<>();

            }
        }
    }

    /**
     * Creates the DAO lazily if buildConfig has not done so.
     */
    RecordDao getDao() {
        if (mDao == null) {
            mDao = new SqliteRecordDao(mAppContext);
        }
        return mDao;
    }

    /**
     * With no instance, this only logs a reminder; the setting is not kept for later.
     */
    public static void setEnableLog(boolean enableLog) {
        StoreSDK storeManager = StoreSDK.getManager();
        if (storeManager != null) {
            synchronized (storeManager.mLock) {
                storeManager.mEnableLog = enableLog;
                LogUtil2.setEnabled(storeManager.mEnableLog);
            }
        } else {
            Log.d(TAG, "请确认StoreSDK 已初始化");
        }//if
    }

    public void refreshToken() {
        refreshToken(mRefreshTokenParam);
    }

    /**
     * The success flag is reset before each request. The requester and its listener are created
     * once and reused. A null param is replaced by the default config and stored, so later
     * refreshToken() calls repeat it.
     */
    public void refreshToken(StoreConfig param) {
        isRefreshTokenSucc = false;
        if (mTokenRequester == null) {
            mTokenRequester = new TokenRequester(mClientId, mClientSecret);
            mTokenRequester.setListener(new TokenRequester.Callback() {
                @Override
                public void onToken(String token) {
                    mToken = token;
                    isRefreshTokenSucc = true;
                    StoreSDK.this.callback(false);
                }

                @Override
                public void onTokenRefresh(String deviceToken) {
                    mDeviceToken = deviceToken;
                }

                @Override
                public void onOrgApp(String orgName, String appName) {
                    // Both names are required; otherwise the previous values stay and the getters
                    // fall back to ConfigPrefs.
                    if (!TextUtils.isEmpty(orgName)
                            && !TextUtils.isEmpty(appName)) {
                        mOrgName = orgName;
                        mAppName = appName;
                    }
                }

                @Override
                public void onFailure() {
                    isRefreshTokenSucc = false;
                    StoreSDK.this.callback(true);
                }
            });
        }
        mRefreshTokenParam = param;
        if (mRefreshTokenParam == null) {
            mRefreshTokenParam = mTokenRequester.createDefaultConfig();
        }
        mTokenRequester.requestToken(mRefreshTokenParam);
    }

    /**
     * isFailure chooses onFailure or onSuccess for every registered delegate.
     */
    private void callback(boolean isFailure) {
        if (!CollectionUtils.isEmpty(mOnRefreshTokenDelegateList)) {
            for (RefreshTokenDelegate delegate : mOnRefreshTokenDelegateList) {
                if (isFailure) {
                    delegate.onFailure();
                } else {
                    delegate.onSuccess();
                }
            }
        }
    }

    public String getCrtCustomPath() {
        return mCrtCustomPath;
    }

    private void checkClient() {
        if (TextUtils.isEmpty(mClientId) || TextUtils.isEmpty(mClientSecret)) {
            throw new IllegalArgumentException("请检查您的clientId 和clientSecret 参数");
        }
    }

    public boolean isRefreshToken() {
        return isRefreshTokenSucc;
    }

    public interface RefreshTokenDelegate {
        void onSuccess();

        void onFailure();
    }

    public void addRefreshTokenDelegate(RefreshTokenDelegate delegate) {
        mOnRefreshTokenDelegateList.add(delegate);
    }

    public void unRefreshTokenDelegate(RefreshTokenDelegate delegate) {
        mOnRefreshTokenDelegateList.remove(delegate);
    }

    /**
     * Fills the name from ConfigPrefs only while it is empty, and keeps the value once found.
     * getAppName works the same way.
     */
    String getOrgName() {
        if (TextUtils.isEmpty(mOrgName)) {
            mOrgName = ConfigPrefs.getInstance().getOrg();
        }
        return mOrgName;
    }

    String getAppName() {
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = ConfigPrefs.getInstance().getAppName();
        }
        return mAppName;
    }

    DownloadManager getDownloadModule() {
        return mDownloadManager;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public static StoreSDK getManager() {
        return mStoreSDK;
    }

    /**
     * Like the org and app names, an empty in-memory token is refilled from ConfigPrefs on each
     * call.
     */
    public String getToken() {

        if (TextUtils.isEmpty(mToken)) {
            mToken = ConfigPrefs.getInstance().getAuthToken();
        }
        return mToken;
    }

    public String getDeviceToken() {

        return mDeviceToken;
    }

    public String getEffectFolderPath() {
        return mEffectFolderPath;
    }

    public String getCrtFolderPath() {
        return mCrtFolderPath;
    }

    /**
     * Replaces the "magic" folder path chosen in buildConfig for all later getEffectFolderPath
     * callers.
     */
    public static void setEffectFolderPath(String effectFolderPath) {
        StoreSDK storeManager = StoreSDK.getManager();
        if (storeManager != null) {
            synchronized (storeManager.mLock) {
                storeManager.mEffectFolderPath = effectFolderPath;
            }
        } else {
            Log.d(TAG, "请确认StoreSDK 已初始化");
        }//if
    }

    public StoreConfig getRefreshTokenParam() {
        return mRefreshTokenParam;
    }

    /**
     * Releases the download manager and clears the context and the singleton. Until the next
     * sdkInit builds a new instance, getManager returns null and DownloadLogic drops download
     * results.
     */
    public static void release() {
        StoreSDK storeManager = StoreSDK.getManager();
        if (storeManager != null) {
            synchronized (storeManager.mLock) {
                if (storeManager.mDownloadManager != null) {
                    storeManager.mDownloadManager.release();
                }//if
                storeManager.mAppContext = null;
                mStoreSDK = null;
            }
        } else {
            Log.d(TAG, "请确认StoreSDK 已初始化");
        }//if
    }

}
