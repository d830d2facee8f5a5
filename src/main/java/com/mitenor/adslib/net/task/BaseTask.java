package com.mitenor.adslib.net.task;

import android.os.Handler;
import android.os.Looper;

import com.mitenor.adslib.net.callback.Callback;
import com.mitenor.adslib.net.config.HttpConfig;
import com.mitenor.adslib.net.ssl.SslFactoryHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP request run on a worker thread. The raw body goes through the callback's parseEntity on
 * that thread; onSuccess or onFailure then runs on the main thread.
 */
public abstract class BaseTask<T> implements Runnable {

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    protected final String url;
    protected final Map<String, String> params;
    private final Callback<T> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected BaseTask(String url, Map<String, String> params, Callback<T> callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    public void start() {
        executor.execute(this);
    }

    /** The full address of the request. */
    protected abstract String requestUrl();

    /** Sets the method and writes the body, if any. */
    protected abstract void prepare(HttpURLConnection conn, HttpConfig config) throws IOException;

    @Override
    public void run() {
        HttpConfig config = HttpConfig.getInstance();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl()).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(SslFactoryHolder.getInstance().getSocketFactory());
            }
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            if (config.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", config.getUserAgent());
            }
            if (config.getHeaders() != null) {
                for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            prepare(conn, config);
            final int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                final String message = conn.getResponseMessage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(null, code, message);
                    }
                });
                return;
            }
            final T result = callback.parseEntity(readBody(conn.getInputStream(), config.getCharset()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1, e.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readBody(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
