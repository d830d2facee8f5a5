package com.prirara.http.listener;

import com.prirara.http.model.Request;
import com.prirara.http.model.Response;

/**
 * 文件描述：网络请求结果监听器
 */

public interface OnHttpListener {

    /**
     * 请求结束, 在主线程回调
     */
    void onResponse(Request request, Response response);
}
