package com.prirara.http.listener;

import com.prirara.http.model.Request;

/**
 * 文件描述：网络请求进度监听器
 */

public interface ProgressListener {

    /**
     * 正在传输
     */
    boolean onProgress(Request request, long bytesRead, long totalBytes);
}
