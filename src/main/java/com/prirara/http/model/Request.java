/*
 * Identifies one HTTP request by a request code, an optional caller tag, a URL and a body. The
 * factories stamp the code, using a fixed default when none is given.
 */
package com.prirara.http.model;

/**
 * 文件描述：网络请求bean类
 */

public class Request {
    public static final int REQUEST_CODE_DEFAULT = 0xff79ae68;
    
    public int requestCode = REQUEST_CODE_DEFAULT;
    
    public Object tag;
    
    public String requestUrl;
    
    public RequestBody httpParams;
    
    public static Request createInstance() {
        return createInstance(REQUEST_CODE_DEFAULT);
    }
    
    public static Request createInstance(int requestCode) {
        Request requestBean = new Request();
        requestBean.requestCode = requestCode;
        return requestBean;
    }
}
