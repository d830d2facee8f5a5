/*
 * Lazily created singleton that binds DownloadService on construction and passes download, upload
 * and delegate requests to the service's binder. While the binder is null, meaning not yet
 * connected or disconnected, each request is stored in one of three lists instead.
 * onServiceConnected replays those lists through the same public methods, which then take the
 * binder path. release unbinds the service and empties the lists.
 */
package com.prirara.store.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prirara.store.util.CollectionUtils;
import com.prirara.store.util.LogUtil2;
import com.prirara.store.util.MetaDataReader;
import com.prirara.store.sdk.StoreSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadManager {

    /**
     * Null until onServiceConnected delivers it, and null again after a disconnect; every public
     * method checks it to decide between forwarding and queuing.
     */
    private DownloadService.DownloadBinder binder;
    private List<DownloadService.OnDownloadDelegate> delegates;
    /**
     * Each entry holds the full id array of one download call, so a queued batch is replayed as
     * one batch and not as separate files.
     */
    private List<String[]> pendingDownloads;
    private List<PendingUpload> pendingUploads;
    private static DownloadManager instance;

    /**
     * The first call runs the constructor, which needs StoreSDK.getManager() to return a manager
     * because it binds with that manager's application context.
     */
    public static DownloadManager getInstance() {
        if (instance == null)
            synchronized (DownloadManager.class) {
                instance = new DownloadManager();
            }
        return instance;
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binders of any other type are ignored, which leaves binder null so requests keep
            // being queued.
            if (service instanceof DownloadService.DownloadBinder) {
                binder = (DownloadService.DownloadBinder) service;
                if (!CollectionUtils.isEmpty(delegates)) {
                    for (DownloadService.OnDownloadDelegate delegate : delegates) {
                        // binder is already set at this point, so addDelegate now registers each
                        // held delegate with the binder.
                        addDelegate(delegate);
                    }
                }

                LogUtil2.logDebug(getClass(), "下载服务启动");
                if (!CollectionUtils.isEmpty(pendingDownloads)) {
                    LogUtil2.logDebug(getClass(), "下载等待队列开始下载");
                    for (String[] ids : pendingDownloads) {
                        // Replaying through download() reaches the binder branch, so single ids
                        // start directly and arrays of several ids start as a batch.
                        download(ids);
                    }
                }

                if (!CollectionUtils.isEmpty(pendingUploads)) {
                    for (PendingUpload pending : pendingUploads) {
                        upload(pending.objectKey, pending.filePath, pending.callbackBody);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With binder cleared, later requests are queued again until the next connection.
            binder = null;
        }

    };

    private DownloadManager() {
        // Binding finishes asynchronously through connection, so requests made before it completes
        // end up in the lists created below.
        DownloadService.bindService(StoreSDK.getManager().getAppContext(), connection);
        delegates = new ArrayList<>();
        pendingDownloads = new ArrayList<>();
        pendingUploads = new ArrayList<>();
    }

    /**
     * One id starts a single download keyed by that id; several start a batch keyed by the joined
     * ids, e.g. download("a", "b") calls startBatchDownload("a,b", [a, b]). A null array is
     * ignored. An empty array reaches startBatchDownload with an empty list, which does nothing.
     */
    public void download(String... ids) {
        LogUtil2.logDebug(getClass(), "进入下载");
        if (ids != null) {
            if (binder != null) {
                if (ids.length == 1) {
                    binder.startDownload(ids[0]);
                } else {
                    LogUtil2.logDebug(getClass(), "进入批量下载");
                    binder.startBatchDownload(joinKeys(ids), Arrays.asList(ids));
                }
            } else {
                LogUtil2.logDebug(getClass(), "下载等待中");
                pendingDownloads.add(ids);
            }
        }
    }

    /**
     * Joins with commas and no trailing comma, e.g. {"a", "b", "c"} gives "a,b,c". An empty array
     * gives "".
     */
    private String joinKeys(String... keys) {
        StringBuilder builder = new StringBuilder();
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            builder.append(keys[i]);
            if (i != length - 1)
                builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Without a binder, the three arguments are kept in a PendingUpload until onServiceConnected
     * replays them.
     */
    public void upload(String objectKey, String filePath, String callbackBody) {
        if (binder != null) {
            binder.startUpload(objectKey, filePath, callbackBody);
        } else {
            PendingUpload pending = new PendingUpload();
            pending.filePath = filePath;
            pending.objectKey = objectKey;
            pending.callbackBody = callbackBody;
            pendingUploads.add(pending);
        }
    }

    /**
     * Holds the arguments of one upload call made before the service was connected.
     */
    private class PendingUpload {
        private String objectKey;
        private String filePath;
        private String callbackBody;
    }

    public void release() {
        // Unbinding only happens if the service is running and the static bound flag is set;
        // DownloadService.unbindService also marks the stop as user-requested, which stops the
        // service from restarting itself.
        if (MetaDataReader.isServiceRunning(StoreSDK.getManager().getAppContext(), DownloadService.class.getName())
                ) {
            if (DownloadService.isBindService())
                DownloadService.unbindService(StoreSDK.getManager().getAppContext(), connection);
        }
        // The queues are emptied whether or not the unbind happened, but binder keeps its last
        // value.
        if (delegates != null)
            delegates.clear();

        if (pendingDownloads != null)
            pendingDownloads.clear();

        if (pendingUploads != null)
            pendingUploads.clear();
    }

    /**
     * Delegates go to the binder once connected; before that they are held in delegates and
     * registered on connection.
     */
    public void addDelegate(DownloadService.OnDownloadDelegate delegate) {
        if (delegates != null) {
            if (binder != null) {
                binder.addDelegate(delegate);
            } else {
                delegates.add(delegate);
            }
        }
    }


    /**
     * Before a connection exists, the delegate is only removed from the local list of held
     * delegates.
     */
    public void removeDelegate(DownloadService.OnDownloadDelegate delegate) {
        if (binder != null) {
            binder.removeDelegate(delegate);
        } else {
            delegates.remove(delegate);
        }
    }

}
