package com.mitenor.adslib.net.task;

import com.mitenor.adslib.net.callback.Callback;
import com.mitenor.adslib.net.config.HttpConfig;
import com.mitenor.adslib.query.QueryBuilder;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * A GET; params, if any, go into the query string.
 */
public class HttpTask<T> extends BaseTask<T> {

    public HttpTask(String url, Map<String, String> params, Callback<T> callback) {
        super(url, params, callback);
    }

    @Override
    protected String requestUrl() {
        return url + QueryBuilder.buildQuery(params);
    }

    @Override
    protected void prepare(HttpURLConnection conn, HttpConfig config) {
        // GET is the connection's default method.
    }
}
