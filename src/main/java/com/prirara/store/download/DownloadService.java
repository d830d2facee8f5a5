/*
 * Builds an OSS client on first use, with credentials fetched from an HTTP voucher endpoint. It
 * runs asynchronous uploads to the public bucket with a server callback, and asynchronous
 * downloads into the SDK's effect folder. DownloadBinder keeps a map from task key to task list: a
 * single download uses its file name as key, and a batch uses the comma-joined names and fetches
 * its files one at a time, starting the next as each finishes. Success and failure are posted to a
 * main-looper Handler, which passes them to every registered delegate. Static helpers bind and
 * unbind the service and keep the bound and user-destroy flags.
 */
package com.prirara.store.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.prirara.http.HttpExecutor;
import com.prirara.http.HttpOptions;
import com.prirara.http.header.HttpHeaders;
import com.prirara.http.model.RequestConfig;
import com.prirara.http.model.Response;
import com.prirara.store.database.ConfigPrefs;
import com.prirara.store.sdk.StoreSDK;
import com.prirara.store.util.CollectionUtils;
import com.prirara.store.util.LogUtil2;
import com.pribelor.elrerix.avatar.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound and started service that runs OSS uploads and downloads and tracks them in its binder.
 * Time ticks and onDestroy start it again unless the stop was requested through
 * setUserDestroy(true) or unbindService.
 */
public class DownloadService extends Service {

    /**
     * Compared with both the HTTP status code and the "code" field in the response body.
     */
    private static final int SUCC = 200;
    /**
     * Static, so it outlives any one service instance: onCreate sets it to false, unbindService
     * sets it to true, and resetService reads it.
     */
    private static boolean isUserDestroy = true;

    private OSS mOss;

    private static final String PUBLIC_BUCKET = "magic-resource";
    private static final String BUCKET = "magics";
    private static final String ENDPOINT = "https://oss-cn-shanghai.aliyuncs.com";
    /**
     * Static flag set by bindService when the bind is requested, not by the connection callback.
     */
    private static boolean mIsBound = false;
    private DownloadBinder mAliyunBinder;
    /**
     * Bucket name cached by getBucket after its first non-empty lookup.
     */
    private String mBucket;

    @Override
    public IBinder onBind(Intent intent) {
        return mAliyunBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A newly created instance is allowed to restart itself until a stop is requested again.
        isUserDestroy = false;
        mAliyunBinder = new DownloadBinder();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // All four actions are delivered to receiver, but only ACTION_TIME_TICK, which the system
        // sends once a minute, triggers any work.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
    }


    /**
     * The client is built only when StoreSDK.getManager() returns a manager; otherwise mOss stays
     * null.
     */
    private void createAliyunConfig() {
        // The OSS SDK calls this provider whenever it needs credentials; any failure or unexpected
        // response makes it return null.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                HttpHeaders headers = HttpHeaders.create();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                // The access-token header is added only when the SDK has a non-empty token.
                if (StoreSDK.getManager() != null)
                    if (!TextUtils.isEmpty(StoreSDK.getManager().getToken()))
                        headers.put("x-access-token", StoreSDK.getManager().getToken());
                RequestConfig config = new RequestConfig();
                config.method = "GET";
                config.url = "https://mapi.app.example/sts/voucher";
                try {
                    Response response = HttpExecutor.execute(config, new com.prirara.http.config.RequestConfig(headers, HttpOptions.getDefault()), null);
                    if (!TextUtils.isEmpty(response.data)) {
                        // Both the HTTP status and the body's "code" must be 200; for example,
                        // HTTP 200 with code 401 falls through and returns null.
                        if (response.responseCode == SUCC) {
                            JSONObject result = new JSONObject(response.data);
                            if (!result.isNull("code")) {
                                int code = result.getInt("code");
                                if (code == SUCC) {
                                    JSONArray entities = result.getJSONArray("entities");
                                    // Only the first element of "entities" is used for the
                                    // credentials.
                                    JSONObject object = entities.getJSONObject(0);
                                    String accessKeyId = object.getString("AccessKeyId");
                                    String secKey = object.getString("AccessKeySecret");
                                    String sessionToken = object.getString("SecurityToken");
                                    String expiredTime = object.getString("Expiration");
                                    return new OSSFederationToken(accessKeyId, secKey, sessionToken, expiredTime);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        if (StoreSDK.getManager() != null) {
            ClientConfiguration conf = new ClientConfiguration();
            // Both timeouts are 15 * 1000 = 15000 ms.
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(15 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(5); // 失败后最大重试次数
            String pkgDomain = ConfigPrefs.getInstance().getPkgDomain();
            // A package domain stored in ConfigPrefs replaces the default endpoint.
            String endpoint = TextUtils.isEmpty(pkgDomain) ? ENDPOINT : pkgDomain;
            mOss = new OSSClient(StoreSDK.getManager().getAppContext(), endpoint, credentialProvider, conf);
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // Runs each minute; startService on an already running service just delivers
                // another start command, and on a stopped one creates it again.
                resetService();
            }
        }
    };

    // Restarts the service unless it was stopped on purpose
    public void resetService() {
        // Returns without restarting once the stop has been flagged by setUserDestroy(true) or
        // unbindService.
        if (!isUserDestroy) {
            Intent service = new Intent(this, DownloadService.class);
            startService(service);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
        // Runs after the receiver is unregistered, so a destroyed instance stops getting ticks
        // even when this call starts a new instance.
        resetService();
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * Creates the client on first use. After the object is stored, the OSS server posts
     * callbackBody as JSON to the callback URL set below.
     */
    public void uploadFile(String objectKey, String filePath, final String callbackBody) {
        if (mOss == null) {
            createAliyunConfig();
        }

        PutObjectRequest put = new PutObjectRequest(PUBLIC_BUCKET, objectKey, filePath);
        // Anonymous HashMap subclass whose instance initializer fills in the three callback
        // parameters.
        put.setCallbackParam(new HashMap<String, String>() {{
            put("callbackUrl", "http://resource.app.example/res/spinesuit/publish");
            put("callbackBodyType", "application/json");
            put("callbackBody", callbackBody);
        }});
        mOss.asyncPutObject(put, new OSSCompletedCallback() {

            @Override
            public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                handleUploadFailure((PutObjectRequest) request, clientException, serviceException);
            }

            @Override
            public void onSuccess(OSSRequest request, OSSResult result) {
                handleUploadSuccess((PutObjectRequest) request, (PutObjectResult) result);
            }

            public void handleUploadSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                if (mAliyunBinder != null) {
                    // A null path makes notifySuccess build an array of nulls as long as the name
                    // array, so delegates get one null path per name.
                    mAliyunBinder.notifySuccess(request.getObjectKey(), null);
                }
            }

            public void handleUploadFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                if (mAliyunBinder != null) {
                    // Upload failures are reported to delegates with the object key as the file
                    // name.
                    mAliyunBinder.notifyError(request.getObjectKey());
                }
            }
        });
    }

    /**
     * Uses the zip bucket from ConfigPrefs if one is set, otherwise the default bucket; the result
     * is cached once non-empty.
     */
    private String getBucket() {
        if (TextUtils.isEmpty(mBucket)) {
            String zipBucket = ConfigPrefs.getInstance().getZipBucket();
            mBucket = TextUtils.isEmpty(zipBucket) ? BUCKET : zipBucket;
        }
        return mBucket;
    }

    /**
     * The object key also serves as the local path relative to the effect folder, so a key such as
     * "x/y.zip" is saved as y.zip in subfolder x.
     */
    public void download(String fileName) {
        if (mOss == null) {
            createAliyunConfig();
        }
        final GetObjectRequest query = new GetObjectRequest(getBucket(), fileName);

        mOss.asyncGetObject(query, new OSSCompletedCallback() {

            @Override
            public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                handleDownloadFailure((GetObjectRequest) request, clientException, serviceException);
            }

            @Override
            public void onSuccess(OSSRequest request, OSSResult result) {
                handleDownloadSuccess((GetObjectRequest) request, (GetObjectResult) result);
            }


            public void handleDownloadSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream in = result.getObjectContent();
                LogUtil2.logDebug(getClass(), "oss download succ");

                String fileName = request.getObjectKey();
                File file = new File(StoreSDK.getManager().getEffectFolderPath(), fileName);
                // Creates any folders that the object key's path segments need.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Copies the object stream to the file in 2 KB chunks.
                    byte[] buf = new byte[2 * 1024];

                    int len = -1;
                    while ((len = in.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }

                    if (mAliyunBinder != null) {
                        String filePath = StoreSDK.getManager().getEffectFolderPath() + File.separator + fileName;
                        // If the key is itself a task key, this was a single download: its entry
                        // is removed and reported with one path. Otherwise the file belongs to a
                        // batch, and markTaskDone records it and may start the next file or report
                        // the whole batch.
                        if (mAliyunBinder.hasTask(request.getObjectKey())) {
                            mAliyunBinder.removeTask(request.getObjectKey());
                            mAliyunBinder.notifySuccess(request.getObjectKey(), filePath);
                        } else {
                            mAliyunBinder.markTaskDone(request.getObjectKey(), filePath);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Passing no exceptions means the failure handler only clears the tasks and
                    // reports the error.
                    handleDownloadFailure(request, null, null);
                } finally {
                    StreamUtil.closeQuietly(fos);
                }


            }

            public void handleDownloadFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                // removeTask drops every task list that contains this file, so one failed file
                // cancels its whole batch, while the error names only that file.
                mAliyunBinder.removeTask(request.getObjectKey());
                if (mAliyunBinder != null)
                    mAliyunBinder.notifyError(request.getObjectKey());
            }
        });
    }

    /**
     * Its methods are called from handleMessage for message codes 3 and 4, with the message object
     * turned into a string.
     */
    public interface DownloadCallback {
        void onSuccess(String object);

        void onFailure(String fileName);
    }

    /**
     * Task state is changed only through synchronized methods, and all results reach callers on
     * the main thread through handler.
     */
    class DownloadBinder extends Binder implements Handler.Callback {
        /**
         * A HashSet, so a delegate added twice is still notified once per message.
         */
        private Collection<OnDownloadDelegate> delegates = new HashSet<>();
        private Collection<DownloadCallback> listeners = new ArrayList<>();

        /**
         * Insertion-ordered map from task key to tasks: a file name for a single download, or the
         * comma-joined names for a batch.
         */
        private Map<String, List<DownloadTask>> taskMap = new LinkedHashMap<>();

        private Handler handler = new Handler(Looper.getMainLooper(), this);

        /**
         * A second request for a key that is still pending is logged and ignored, so the same file
         * is not fetched twice at once.
         */
        synchronized void startDownload(String fileName) {
            if (!taskMap.containsKey(fileName)) {
                DownloadTask task = new DownloadTask();
                task.fileName = fileName;
                task.finished = false;
                List<DownloadTask> tasks = new ArrayList<>();
                tasks.add(task);
                taskMap.put(fileName, tasks);
                download(fileName);
            } else
                LogUtil2.logDebug(getClass(), "开始下载失败");
        }

        void startUpload(String objectKey, String filePath, final String callbackBody) {
            uploadFile(objectKey, filePath, callbackBody);
        }

        /**
         * No download starts here directly: checkBatchProgress starts the first unstarted file. A
         * null or empty list, or a batch key that is already pending, does nothing.
         */
        synchronized void startBatchDownload(String key, List<String> objects) {
            LogUtil2.logDebug(getClass(), "下载业务处理1");
            if (null != objects && objects.size() > 0) {
                if (!taskMap.containsKey(key)) {
                    LogUtil2.logDebug(getClass(), "下载业务处理2");
                    List<DownloadTask> downloadTasks = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        DownloadTask task = new DownloadTask();
                        task.fileName = objects.get(i);
                        task.finished = false;
                        downloadTasks.add(task);
                    }

                    taskMap.put(key, downloadTasks);
                    checkBatchProgress(key);
                    LogUtil2.logDebug(getClass(), "下载业务处理3");
                } else {
                    LogUtil2.logDebug(getClass(), "下载业务处理4");
                }
            }
        }

        /**
         * Matching keys are gathered first and removed after the loop, which avoids changing the
         * map while iterating it. Every list containing the name is removed; for example, file "b"
         * removes both batches "a,b" and "b,c".
         */
        public synchronized void removeTask(String fileName) {
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, List<DownloadTask>> entry : taskMap.entrySet()) {
                List<DownloadTask> value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    DownloadTask task = value.get(i);
                    if (task.fileName.equals(fileName)) {
                        keys.add(entry.getKey());
                    }
                }
            }

            for (String k : keys)
                taskMap.remove(k);
        }

        /**
         * Marks the file done in every list that holds it, then checks each affected list, which
         * may start its next file or report it. put with an existing key only replaces the value,
         * so the iteration is not disturbed.
         */
        private synchronized void markTaskDone(String fileName, String filePath) {
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, List<DownloadTask>> entry : taskMap.entrySet()) {
                List<DownloadTask> value = entry.getValue();
                for (int i = 0; i < value.size(); i++) {
                    DownloadTask task = value.get(i);
                    if (task.fileName.equals(fileName)) {
                        task.finished = true;
                        task.localPath = filePath;
                        value.set(i, task);
                        taskMap.put(entry.getKey(), value);
                        keys.add(entry.getKey());
                    }
                }
            }

            for (String k : keys)
                checkBatchProgress(k);
        }

        /**
         * Checks only keys, so it is true for a pending single download or a batch key, but not
         * for a file that only appears inside a batch.
         */
        synchronized boolean hasTask(String fileName) {
            return taskMap.containsKey(fileName);
        }

        // Starts the next pending download of the batch, or reports the batch once all are finished
        private void checkBatchProgress(String key) {
            boolean finished = false;
            if (taskMap.containsKey(key)) {
                List<DownloadTask> tasks = taskMap.get(key);

                StringBuilder paths = new StringBuilder();
                StringBuilder names = new StringBuilder();

                int max = tasks.size();
                int finishCount = 0;
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask task = tasks.get(i);
                    // Status 1 marks a file whose download has started. The loop breaks at the
                    // first file that is neither finished nor started, so each call starts at most
                    // one download. Started but unfinished files are skipped; for example, [a
                    // finished, b started] counts 1 of 2 and reports nothing.
                    if (!task.finished && task.status != 1) {
                        task.status = 1;
                        tasks.set(i, task);
                        taskMap.put(key, tasks);
                        download(task.fileName);
                        break;
                    } else {
                        if (task.finished) {
                            finishCount += 1;
                            paths.append(task.localPath);
                            names.append(task.fileName);
                            // A comma follows every finished entry except the one at the last
                            // index; when all three are finished the result is "p1,p2,p3".
                            if (i != max - 1) {
                                paths.append(",");
                                names.append(",");
                            }
                        }
                    }
                }

                if (finishCount == tasks.size()) {
                    finished = true;
                }

                // The key is removed before reporting, so the batch is reported only once.
                if (finished) {
                    taskMap.remove(key);
                    notifySuccess(names.toString(), paths.toString());
                }
            }
        }

        /**
         * Splits the comma-joined names and paths back into parallel arrays and posts them as
         * message code 1 to the main thread.
         */
        private void notifySuccess(String fileNames, String filePaths) {
            LogUtil2.logDebug(getClass(), "downSucc");
            DownloadResult result = new DownloadResult();
            result.names = fileNames.split(",");
            // Upload successes pass null paths and get an array of nulls with one slot per name.
            result.paths = filePaths == null ? new String[result.names.length] : filePaths.split(",");
            Message message = Message.obtain();
            message.what = 1;
            message.obj = result;
            handler.sendMessage(message);
        }

        /**
         * Posts message code 2 carrying the comma-joined failed names, which handleMessage splits
         * again.
         */
        private void notifyError(String fileNames) {
            Message message = Message.obtain();
            message.what = 2;
            message.obj = fileNames;
            handler.sendMessage(message);
        }

        void addDelegate(OnDownloadDelegate delegate) {
            delegates.add(delegate);
        }

        void removeDelegate(OnDownloadDelegate delegate) {
            delegates.remove(delegate);
        }

        @Override
        public boolean handleMessage(Message message) {
            LogUtil2.logDebug(getClass(), "下载业务处理回调");
            LogUtil2.logDebug(getClass(), "mCollection size = " + delegates.size());
            for (OnDownloadDelegate delegate : delegates) {
                if (delegate != null) {
                    switch (message.what) {
                        case 1:
                            DownloadResult result = (DownloadResult) message.obj;
                            delegate.onSuccess(Arrays.asList(result.names), Arrays.asList(result.paths));
                            break;
                        case 2:
                            String[] errorFiles = String.valueOf(message.obj).split(",");
                            delegate.onError(errorFiles);
                            break;
                    }
                }
            }

            if (!CollectionUtils.isEmpty(listeners)) {
                for (DownloadCallback callback : listeners) {
                    switch (message.what) {
                        case 3:
                            callback.onSuccess(String.valueOf(message.obj));
                            break;
                        case 4:
                            callback.onFailure(String.valueOf(message.obj));
                            break;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Parallel arrays in which paths[i] is the saved path of names[i], or null for an upload.
     */
    private class DownloadResult {
        String[] names;
        String[] paths;
    }

    public interface OnDownloadDelegate {
        void onSuccess(List<String> fileNames, List<String> filePaths);

        void onError(String... fileNames);
    }

    /**
     * Passing true stops both the minute tick and onDestroy from restarting the service.
     */
    public static void setUserDestroy(boolean userDestroy) {
        isUserDestroy = userDestroy;
    }

    public static void bindService(Context context, ServiceConnection conn) {
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the flag below is set right
        // after the request is made.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public static void unbindService(Context context, ServiceConnection connection) {
        // Does nothing unless bindService set the flag. It marks the stop as user-requested, so
        // the service does not restart after unbinding.
        if (mIsBound) {
            context.unbindService(connection);
            setUserDestroy(true);
            mIsBound = false;
        }
    }

    public static boolean isBindService() {
        return mIsBound;
    }
}
