/*
 * Pairs a header map with HttpOptions for one request and gives the timeouts and charset by asking
 * the options.
 */
package com.prirara.http.config;

import com.prirara.http.HttpOptions;

import java.util.Map;

/**
 * 文件描述：全局请求设置, 请求头与选项
 */

public class RequestConfig {

    private final Map<String, String> headers;

    private final HttpOptions options;

    public RequestConfig(Map<String, String> headers, HttpOptions options) {
        // The map is kept as passed; HttpClient hands in a copy, so its later header edits do not
        // reach this config.
        this.headers = headers;
        this.options = options;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getConnectTimeout() {
        return options.getConnectTimeout();
    }

    public int getReadTimeout() {
        return options.getReadTimeout();
    }

    public String getCharset() {
        return options.getCharset();
    }
}
