/*
 * Carries one request's settings and records its outcome: method, URL, download target, body,
 * parser, retry count, listeners, and the paired request and response. clone makes a shallow copy
 * that the store API uses to re-run a request. The copy shares the body, request, response and
 * listeners with the original.
 */
package com.prirara.http.model;

import com.prirara.http.json.ResponseParser;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.listener.ProgressListener;

/**
 * 文件描述：网络请求参数bean类
 */

public class RequestConfig implements Cloneable {
    
    public String method = "GET";
    
    public String downloadDir;
    
    public String url;
    
    public String fileName;
    
    public RequestBody requestBody;
    
    public ResponseParser responseParser;
    
    /**
     * -1 means no retry yet; the store API increments it for each token-refresh retry and resets
     * it to -1 on success.
     */
    public int retryCount = -1;
    
    public int expectedCode = 200;
    
    public boolean aborted = false;
    
    public Request request;
    
    public Response response;
    
    public ProgressListener progressListener;
    
    public OnHttpListener listener;
    
    @Override
    public Object clone() {
        RequestConfig copy = null;
        
        try {
            copy = (RequestConfig) super.clone();
            
            copy.request = this.request;
            copy.response = this.response;
            copy.progressListener = this.progressListener;
            copy.listener = this.listener;
            copy.requestBody = this.requestBody;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        
        return copy;
    }
    
}
