package com.mitenor.adslib.net.task;

import com.mitenor.adslib.net.callback.Callback;
import com.mitenor.adslib.net.config.HttpConfig;
import com.mitenor.adslib.query.QueryBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST of params as an url-encoded form.
 */
public class FormPostTask<T> extends BaseTask<T> {

    public FormPostTask(String url, Map<String, String> params, Callback<T> callback) {
        super(url, params, callback);
    }

    @Override
    protected String requestUrl() {
        return url;
    }

    @Override
    protected void prepare(HttpURLConnection conn, HttpConfig config) throws IOException {
        Map<String, String> encoded = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encoded.put(URLEncoder.encode(entry.getKey(), config.getCharset()),
                        URLEncoder.encode(entry.getValue(), config.getCharset()));
            }
        }
        byte[] body = QueryBuilder.buildParams(encoded).getBytes(config.getCharset());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
