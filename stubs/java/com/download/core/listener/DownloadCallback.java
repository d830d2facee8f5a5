package com.download.core.listener;

import com.download.core.model.DownloadTask;

/**
 * Stand-in for the download library's listener (com.download.core, not served). Every call comes
 * on the main thread.
 */
public interface DownloadCallback {
    void onProgress(DownloadTask task, int completed, int total);

    void onStart(DownloadTask task);

    void onFailure(DownloadTask task, int errCode, String msg);

    void onComplete(DownloadTask task, int completed);
}
