/*
 * Keeps header names and values in the order they were added; create is a plain factory.
 */
package com.prirara.http.header;

import java.util.LinkedHashMap;

/**
 * 文件描述：请求头, 名称到值
 */

public class HttpHeaders extends LinkedHashMap<String, String> {

    public static HttpHeaders create() {
        return new HttpHeaders();
    }
}
