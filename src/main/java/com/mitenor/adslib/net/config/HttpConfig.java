/*
 * Holds one process-wide HTTP configuration (timeouts, charset, verbosity, user agent, extra
 * headers, content type and a Storage) that is read back through getters.
 */
package com.mitenor.adslib.net.config;

import com.mitenor.adslib.net.storage.Storage;

import java.util.Map;

public class HttpConfig {
    protected static volatile HttpConfig instance = null;

    protected int connectTimeout;
    protected int readTimeout;

    protected String charset;
    protected boolean verbose;
    protected String userAgent;
    protected Map<String, String> headers;

    protected String contentType;

    protected Storage storage;

    /**
     * Lazily builds the single instance with double-checked locking on the volatile field. The
     * defaults are a 3000 connect timeout, a 20000 read timeout, UTF-8, verbose off and a
     * form-urlencoded content type.
     */
    public static HttpConfig getInstance() {
        if (instance == null) {
            synchronized (HttpConfig.class) {
                if(instance == null){
                    instance = new HttpConfig();
                    instance.connectTimeout = 3000;
                    instance.readTimeout = 20000;
                    instance.charset = "UTF-8";
                    instance.verbose = false;
                    instance.contentType = "application/x-www-form-urlencoded";
                }
            }
        }

        return instance;
    }

    public boolean isVerbose() {
        return verbose;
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

    /**
     * No default is set for the user agent, the headers or the storage, so these getters return
     * null until the protected fields are assigned.
     */
    public String getUserAgent() {
        return userAgent;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Storage getStorage() {
        return storage;
    }




}
