/*
 * Holds the outcome of one request: status code, error text, raw and parsed data, session and
 * cookie details, and a downloaded file. Factories build success results that hold parsed data or
 * a file, or error results that hold a code and a message. Success means exactly code 200, which
 * is also the default.
 */
package com.prirara.http.model;

import com.prirara.http.json.ResponseParser;

import java.io.File;
import java.util.List;

/**
 * 文件描述：网络请求返回值bean类
 */

public class Response {
    
    public int responseCode = 200;
    
    public String error;
    
    /**
     * 响应数据
     */
    public String data;
    
    /**
     * 已解析的响应数据
     */
    public Object targetData;
    
    public String sessionId;
    
    @Deprecated
    public String cookie;
    public List<String> cookies;
    
    public File file;
    
    public ResponseParser parser;
    
    public String custCode = "200";
    
    
    public Response() {
        super();
    }
    
    public <T> T cast(Class<T> type) {
        // Class.cast throws ClassCastException when targetData has another type, and returns null
        // when targetData is null.
        return type.cast(targetData);
    }
    
    
    public static Response createInstance(Object targetData) {
        Response responseBean = new Response();
        responseBean.targetData = targetData;
        return responseBean;
    }
    
    public static Response createInstance(File file) {
        Response responseBean = new Response();
        responseBean.file = file;
        return responseBean;
    }
    
    public static Response createErrorInstance(String error) {
        // 90001 is the same code the store API writes into responses that it marks as failed.
        return Response.createErrorInstance(90001, error);
    }
    
    public static Response createErrorInstance(int responseCode, String error) {
        Response response = new Response();
        response.responseCode = responseCode;
        response.error = error;
        return response;
    }
    
    public boolean isResponseOK() {
        
        return responseCode == 200;
    }
    
    public boolean isResponseFail() {
        return responseCode != 200;
    }
    
}
