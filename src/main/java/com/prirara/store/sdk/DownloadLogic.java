/*
 * Tracks store downloads. Each requested object key goes to the shared download module. Its record
 * is inserted into the record DAO on a private worker thread, and its key-to-id pair is kept in
 * mCacheMap. When the module reports success, the worker thread checks that every file exists and
 * re-requests the keys if any is missing. Otherwise it updates the records and sends messages to
 * mUIMainHandler: one refreshes the record list for mRefreshRecordDelegate, the other asks
 * MagicStoreApi for purchase history using the joined ids. The constructor starts the worker
 * thread, and pushCommand waits until that thread's handler exists. unObserver detaches from the
 * module and stops both handlers, after which new work is dropped.
 */
package com.prirara.store.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.prirara.store.bean.RecordInfo;
import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.database.RecordDao;
import com.prirara.store.download.DownloadService;
import com.prirara.store.service.MagicStoreApi;
import com.prirara.store.util.CollectionUtils;
import com.prirara.store.util.LogUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the callback of mUIMainHandler, so the HANDLER_CODE_REFRESH and HANDLER_CODE_UPDATE
 * messages sent from the worker thread are handled here.
 */
public class DownloadLogic implements Handler.Callback {

    /**
     * Used only in handleMessage, to fetch purchase history for the ids of a finished batch.
     */
    private MagicStoreApi mApi;
    /**
     * The single client observer set by addObserver. It is told about success after this class has
     * handled the records, and about errors directly. unObserver sets it to null.
     */
    private DownloadService.OnDownloadDelegate mDelegate;
    /**
     * Used only for the wait/notify handshake between pushCommand and the worker thread that
     * creates mWorkerHandler.
     */
    private final Object mLock = new Object();
    private Handler mWorkerHandler;
    /**
     * Created with this as its callback, so its messages and posts run on the looper of the thread
     * that called the constructor. _release sets it to null, which also lets pushCommand's wait
     * loop end.
     */
    private Handler mUIMainHandler;

    private OnRefreshRecordDelegate mRefreshRecordDelegate;

    /**
     * When false, addRecord skips the DAO insert, and success handling skips both the record
     * update and the refresh message. mCacheMap is still filled, so the purchase-history ids are
     * still built.
     */
    private boolean isAppendRecord = true;

    /**
     * When true, mDelegate.onSuccess is posted to mUIMainHandler. When false, it is called
     * directly on the worker thread.
     */
    private boolean isSwitchUIMainThread = true;

    private static final int HANDLER_CODE_REFRESH = 1;

    private static final int HANDLER_CODE_UPDATE = 2;

    /**
     * Maps object key to record id. It is written by addRecord on the caller's thread and read on
     * the worker thread and the handler thread, so it is wrapped as a synchronized map.
     */
    private Map<String, String> mCacheMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Registered with the download module in the constructor and removed in unObserver. It is the
     * only route by which download results reach this class.
     */
    private DownloadService.OnDownloadDelegate mDownloadDelegate = new DownloadService.OnDownloadDelegate() {

        @Override
        public synchronized void onSuccess(final List<String> keys, final List<String> files) {

            LogUtil2.logDebug(getClass(), "下载结束,开始回调业务");
            pushCommand(new Runnable() {

                @Override
                public void run() {

                    // After StoreSDK.release the batch is dropped: no record update, no retry and
                    // no client callback.
                    if (StoreSDK.getManager() == null) {
                        return;
                    }

                    boolean isAllFileExist = checkFileIsExist(files);

                    // A missing file sends the batch back through download, which calls addRecord
                    // again and so re-queues the insert and re-puts the id. Because of the return,
                    // the client hears nothing for this attempt, only for a later successful one.
                    if (!isAllFileExist) {
                        // 文件缺失时重新下载
                        mUIMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int size = keys.size();
                                for (int i = 0; i < size; i++) {
                                    String objectKey = keys.get(i);
                                    // Keys with no id in mCacheMap are skipped; _release clears
                                    // the map, so after unObserver nothing is retried.
                                    String id = mCacheMap.get(objectKey);
                                    if (!TextUtils.isEmpty(objectKey) && !TextUtils.isEmpty(id)) {
                                        download(objectKey, id);
                                    }
                                }//for
                            }
                        });
                        return;
                    }

                    RecordDao dao = StoreSDK.getManager().getDao();

                    // Keys and files are paired by index, so the update runs only when both lists
                    // are non-empty and have the same length. Mismatched lists skip the update and
                    // the purchase-history message, but still reach the refresh and the client
                    // callback.
                    if (!CollectionUtils.isEmpty(keys) && !CollectionUtils.isEmpty(files)) {
                        if (keys.size() == files.size()) {
                            StringBuilder sb = new StringBuilder();
                            int size = keys.size();
                            for (int i = 0; i < size; i++) {
                                if (isAppendRecord) {
                                    LogUtil2.logDebug(getClass(), "存在下载记录并更新");
                                    dao.updateRecord(keys.get(i), files.get(i), null);
                                }
                                // Example: keys [a, b] with ids "7" and "9" in mCacheMap give the
                                // string "7:9", which handleMessage passes to
                                // fetchPurchaseHistory.
                                sb.append(mCacheMap.get(keys.get(i)));
                                if (i != size - 1) {
                                    sb.append(":");
                                }
                            }
                            if (mUIMainHandler != null) {
                                if (!TextUtils.isEmpty(sb)) {
                                    Message message = Message.obtain();
                                    message.what = HANDLER_CODE_UPDATE;
                                    message.obj = sb.toString();
                                    mUIMainHandler.sendMessage(message);
                                }
                            }
                        }//keys == files
                    }//!empty keys

                    // The record list is read here on the worker thread, so the DAO query stays
                    // off the handler thread. Only the finished list is delivered in
                    // handleMessage.
                    if (mRefreshRecordDelegate != null && isAppendRecord) {
                        Message message = Message.obtain();
                        message.what = HANDLER_CODE_REFRESH;
                        message.obj = dao.listRecords();
                        if (mUIMainHandler != null) {
                            mUIMainHandler.sendMessage(message);
                        }
                    }

                    LogUtil2.logDebug(DownloadLogic.this.getClass(), "下载成功 = " + keys);
                    if (mDelegate != null) {
                        LogUtil2.logDebug(getClass(), "回调结束");
                        // Posting to the same queue after the sendMessage calls above means the
                        // client callback runs after the refresh and update messages of this
                        // batch.
                        if (isSwitchUIMainThread) {
                            mUIMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDelegate.onSuccess(keys, files);
                                }
                            });
                        } else {
                            mDelegate.onSuccess(keys, files);
                        }
                    }
                }
            });
        }

        // Returns true for an empty list, so an empty batch goes on to the record steps and the
        // callback.
        private boolean checkFileIsExist(List<String> files) {
            int size = files.size();
            for (int i = 0; i < size; i++) {
                String file = files.get(i);
                File f = new File(file);
                if (!f.exists()) {
                    return false;
                }//if
            }//for
            return true;
        }

        @Override
        public void onError(final String... keys) {
            LogUtil2.logDebug(getClass(), "下载结束,并且失败");
            if (mDelegate != null) {
                LogUtil2.logDebug(getClass(), "下载结束,并开始回调客户端");
                mDelegate.onError(keys);
            }
        }

    };

    /**
     * The delegate is registered before the worker thread exists. A result that arrives early
     * waits in pushCommand until the thread has created its handler.
     */
    public DownloadLogic() {

        if (StoreSDK.getManager() != null) {
            if (StoreSDK.getManager().getDownloadModule() != null) {
                StoreSDK.getManager().getDownloadModule().addDelegate(
                        mDownloadDelegate);
            }
        }

        new Thread() {

            @Override
            public void run() {
                // mWorkerHandler is set on the worker thread. pushCommand waits on mLock until
                // notifyAll here says it is ready.
                Looper.prepare();
                // 启动任务处理队列
                mWorkerHandler = new Handler(Looper.myLooper());
                synchronized (mLock) {
                    mLock.notifyAll();
                }
                // Blocks this thread in its message loop until _release quits the looper.
                Looper.loop();
            }
        }.start();

        mApi = new MagicStoreApi();
        // Handler(Callback) binds to the current thread's Looper, so the constructor must run on a
        // thread that has one; Android throws a RuntimeException otherwise.
        mUIMainHandler = new Handler(this);
    }

    /**
     * 
     * @param objectKey object key, 唯一索引
     * @param id 记录库的主键
     * @param jsonContent 要保存的目标 json data<strong> 可空</strong>
     */
    public void download(final String objectKey, final String id,
            final String jsonContent) {

        // jsonContent may be null. A null key or id is rejected before any record or download
        // starts.
        if (objectKey == null || id == null) {
            throw new IllegalArgumentException("keys or id is null");
        }

        // The insert is queued on the worker before the download starts. The success handling is
        // queued on the same worker later, so the insert is processed before the update for that
        // key.
        addRecord(objectKey, id, jsonContent);
        if (StoreSDK.getManager() != null) {
            LogUtil2.logDebug(getClass(), "开始下载 = " + objectKey);
            StoreSDK.getManager().getDownloadModule().download(objectKey);
        }
    }

    /**
     * 
     * @param objectKey object key, 唯一索引
     * @param id 记录库的主键
     */
    public void download(String objectKey, String id) {
        // Same as the three-argument form, with no JSON content stored.
        download(objectKey, id, null);
    }

    /**
     * Reads the DAO synchronously on the caller's thread. It returns a new empty list when
     * StoreSDK is not initialized.
     */
    public List<RecordInfo> getDownloadRecord() {
        if (StoreSDK.getManager() == null) {
            return new ArrayList<RecordInfo>();
        }
        return StoreSDK.getManager().getDao().listRecords();
    }

    /**
     * The result is delivered only through mRefreshRecordDelegate in handleMessage. If no delegate
     * is set when the task runs, nothing is read.
     */
    public void getDownloadRecordByAsyn() {

        pushCommand(new Runnable() {

            @Override
            public void run() {

                if (mRefreshRecordDelegate != null) {
                    Message message = Message.obtain();
                    message.what = HANDLER_CODE_REFRESH;
                    message.obj = StoreSDK.getManager().getDao().listRecords();
                    mUIMainHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Synchronous DAO lookup on the caller's thread, like getRecord and updateJsonContent below.
     * All three need an initialized StoreSDK.
     */
    public boolean isDownload(String objectKey) {
        return StoreSDK.getManager().getDao().hasRecord(objectKey);
    }

    public RecordInfo getRecord(String objectKey) {
        return StoreSDK.getManager().getDao().getRecord(objectKey);
    }

    public void updateJsonContent(String objectKey, String jsonContent) {
        StoreSDK.getManager().getDao().updateContent(objectKey, jsonContent);
    }

    /**
     * Queued on the worker, so it runs after any insert already queued for the same key. The
     * mCacheMap entry is kept.
     */
    public void deleteDownloadRecord(final String objectKey) {
        pushCommand(new Runnable() {

            @Override
            public void run() {
                if (StoreSDK.getManager() != null) {
                    StoreSDK.getManager().getDao().deleteRecord(objectKey);
                }
            }
        });
    }

    public void setSwitchUIMainThread(boolean isSwitchUIMainThread) {
        this.isSwitchUIMainThread = isSwitchUIMainThread;
    }

    public boolean isSwitchUIMainThread() {
        return isSwitchUIMainThread;
    }

    /**
     * Blocks the caller until the worker thread has created its handler. After unObserver, or if
     * the wait is interrupted, the action is dropped.
     */
    private void pushCommand(Runnable action) {
        // Once the worker handler exists, the lock is skipped entirely.
        if (mWorkerHandler == null) {
            try {
                synchronized (mLock) {
                    // unObserver has cleared both handlers: nothing is waited for.
                    while (mWorkerHandler == null && mUIMainHandler != null)
                        mLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Checked again because the wait can end through _release or an interrupt without a
        // handler ever being set.
        if (mWorkerHandler != null) {
            mWorkerHandler.post(action);
        }
    }

    /**
     * 
     * @param objectKeys 下载 KEY 列表
     * @param ids 记录主键
     * @param jsonContents 保存的json data<strong> 可空</strong>
     */
    public void download(final List<String> objectKeys, List<String> ids,
            List<String> jsonContents) {

        // Unlike the single-key download, this returns quietly when the download component is
        // missing.
        if (StoreSDK.getManager() == null
                || StoreSDK.getManager().getDownloadModule() == null) {
            LogUtil2.logDebug(getClass(), "下载组件未初始化");
            return;
        }

        if (objectKeys == null) {
            throw new IllegalArgumentException("keys is null");
        }

        // Records are added only if all three lists have the same size, yet the download still
        // starts for every key. Example: keys [a, b], ids [1, 2] and json [x] add no records and
        // no mCacheMap entries, so onSuccess later finds no ids for a or b.
        if (jsonContents != null) {
            int keySize = objectKeys.size();
            int jsonSize = jsonContents.size();
            if (keySize == jsonSize && objectKeys.size() == ids.size()) {
                for (int i = 0; i < keySize; i++) {
                    addRecord(objectKeys.get(i), ids.get(i), jsonContents.get(i));
                }
            }

        } else {
            // Without JSON, a key/id size mismatch returns before any record is added or download
            // started.
            int keySize = objectKeys.size();
            int idSize = ids.size();

            if (keySize != idSize) {
                return;
            }

            for (int i = 0; i < keySize; i++) {
                addRecord(objectKeys.get(i), ids.get(i), null);
            }//for
        }

        // The whole batch goes to the module as one array call.
        StoreSDK.getManager().getDownloadModule()
                .download(
                        objectKeys
                                .toArray(new String[objectKeys.size()]));
    }

    /**
     * 添加下载记录
     * 
     * @param objectKey object key
     * @param jsonContent 要保存的目标json data
     */
    private void addRecord(final String objectKey, final String id,
            final String jsonContent) {

        // The DAO insert is queued only while appending. The mCacheMap put below always runs on
        // the caller's thread, so the id is present for success handling even before the insert
        // runs.
        if (isAppendRecord) {

            pushCommand(new Runnable() {
                @Override
                public void run() {
                    if (StoreSDK.getManager() != null) {
                        RecordInfo info = new RecordInfo();
                        info.objectKey = objectKey;
                        info.id = id;
                        info.jsonContent = jsonContent;
                        StoreSDK.getManager().getDao().insert(info);
                    }//if
                }
            });

        }//if

        mCacheMap.put(objectKey, id);
    }

    /**
     * Removes this instance's own module delegate and tears down both handlers. The worker thread
     * is never restarted, so the instance does no further background work after this.
     */
    public void unObserver(DownloadService.OnDownloadDelegate delegate) {
        if (StoreSDK.getManager() != null) {
            if (StoreSDK.getManager().getDownloadModule() != null) {
                StoreSDK.getManager().getDownloadModule()
                        .removeDelegate(mDownloadDelegate);
            }
        }
        _release();
        mDelegate = null;
    }

    public void addObserver(DownloadService.OnDownloadDelegate delegate) {
        // Replaces any earlier observer; only one is kept.
        mDelegate = delegate;
    }

    /**
     * Persists three values to ConfigPrefs; nothing in this class reads them.
     */
    public void updateDownloadDomainInfo(String pkgDomain, String zipBucket,
            String imageBucket) {
        ConfigPrefs.getInstance().setPkgDomain(pkgDomain);
        ConfigPrefs.getInstance().setZipBucket(zipBucket);
        ConfigPrefs.getInstance().setImageBucket(imageBucket);
    }

    public void setRefreshRecordDelegate(
            OnRefreshRecordDelegate refreshRecordDelegate) {
        this.mRefreshRecordDelegate = refreshRecordDelegate;
    }

    public interface OnRefreshRecordDelegate {
        void onRefresh(List<RecordInfo> records);
    }

    /**
     * The flag is read when each addRecord call and each success task runs, so a change affects
     * later work only.
     */
    public void setAppendRecord(boolean isAppendRecord) {
        this.isAppendRecord = isAppendRecord;
    }

    private void _release() {

        if (mWorkerHandler != null) {
            // Pending worker tasks are removed before the looper quits, so queued inserts, deletes
            // and success handling are discarded.
            mWorkerHandler.removeCallbacksAndMessages(null);
            mWorkerHandler.getLooper().quit();
            mWorkerHandler = null;
        }

        if (mUIMainHandler != null) {
            mUIMainHandler.removeCallbacksAndMessages(null);
            mUIMainHandler = null;
        }
        // Clearing the map means a success arriving later for an earlier key finds no id.
        mCacheMap.clear();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case HANDLER_CODE_REFRESH:
                if (mRefreshRecordDelegate != null) {
                    mRefreshRecordDelegate.onRefresh((List<RecordInfo>) message
                            .obj);
                }
                break;
            case HANDLER_CODE_UPDATE:
                // obj holds the colon-joined ids built in onSuccess.
                String id = String.valueOf(message.obj);
                mApi.fetchPurchaseHistory(id);
                break;
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        _release();
    }

}
