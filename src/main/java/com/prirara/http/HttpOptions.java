/*
 * Holds the settings read through RequestConfig: 15 000 ms connect and read timeouts and the UTF-8
 * charset. getDefault returns a new instance each time.
 */
package com.prirara.http;

/**
 * 文件描述：请求的全局选项: 超时与编码
 */

public class HttpOptions {

    private int connectTimeout = 15 * 1000;

    private int readTimeout = 15 * 1000;

    private String charset = "UTF-8";

    public static HttpOptions getDefault() {
        return new HttpOptions();
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getCharset() {
        return charset;
    }
}
