/*
 * Runs HTTP requests on a shared thread pool and hands results to a listener on the main thread.
 * Callers set headers, listener, parser and request code first. Each get, request or download
 * copies the current listener, parser and code into a fresh RequestConfig, and execute takes a
 * copy of the headers. On the worker, perform calls onStart, then HttpExecutor, then onResponse,
 * the parser and onFinish, and finally posts to the listener. Network and JSON failures become
 * error Responses, not thrown exceptions.
 */
package com.prirara.http;

import android.os.Handler;
import android.os.Looper;

import com.prirara.http.header.HttpHeaders;
import com.prirara.http.json.ResponseParser;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.RequestBody;
import com.prirara.http.model.RequestConfig;
import com.prirara.http.model.Response;

import org.json.JSONException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * 文件描述：网络请求客户端. 请求在后台线程经 HttpExecutor 执行, 依次经过 onStart、onResponse、
 * 解析与 onFinish, 结果在主线程交给请求时的 OnHttpListener.
 */

public abstract class HttpClient {

    /**
     * One pool is shared by all clients; it makes threads as needed and reuses idle ones, so
     * requests do not wait in line behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Matches a brace pair with no closing brace inside, such as {id} or {}.
     */
    private static final Pattern URL_PARAM = Pattern.compile("\\{[^}]*\\}");

    private final HttpHeaders headers = HttpHeaders.create();

    /**
     * Each client gets its own default options: 15 s timeouts and UTF-8.
     */
    private final HttpOptions options = HttpOptions.getDefault();

    /**
     * The listener, parser and request code are read only when a request is built, so later
     * changes leave requests already started untouched.
     */
    private OnHttpListener listener;

    private ResponseParser parser;

    private int requestCode = Request.REQUEST_CODE_DEFAULT;

    /**
     * Filled from getTrustManagers by the first non-download request and reused after that while
     * it is non-null.
     */
    protected TrustManager[] trustManagers;

    public abstract void onStart(Request request);

    public abstract Response onResponse(RequestConfig config, Response response) throws JSONException;

    public abstract void onFinish(Request request, Response response);

    /**
     * Subclasses override this to supply trust managers for HTTPS; otherwise null goes to
     * HttpExecutor.
     */
    protected TrustManager[] getTrustManagers() {
        return null;
    }

    public void setListener(OnHttpListener listener) {
        this.listener = listener;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setResponseType(int parseMode, Class<?> targetClass) {
        // A new parser each time, so configs built earlier keep the one they captured.
        parser = new ResponseParser();
        parser.parseMode = parseMode;
        parser.targetClass = targetClass;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * url 中的 {name} 依次由 args 替换
     */
    public void get(String url, Object... args) {
        if (args != null && args.length > 0) {
            Matcher matcher = URL_PARAM.matcher(url);
            StringBuffer sb = new StringBuffer();
            int i = 0;
            // Placeholders are filled from left to right. Extra args are ignored and extra
            // placeholders stay as written, so get("/u/{id}/p/{page}", 7) requests /u/7/p/{page}.
            while (i < args.length && matcher.find()) {
                // quoteReplacement keeps a $ or backslash in an argument as text, not as a group
                // reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[i++])));
            }
            matcher.appendTail(sb);
            url = sb.toString();
        }
        request("GET", url, null);
    }

    public void request(String method, String url, RequestBody body) {
        RequestConfig config = newConfig(url);
        config.method = method;
        config.requestBody = body;
        // The body is also kept on the Request, so the listener can see what was sent.
        config.request.httpParams = body;
        execute(config);
    }

    /**
     * 下载到 dir/fileName, 结果的 file 为下载的文件
     */
    public void download(String url, String dir, String fileName) {
        RequestConfig config = newConfig(url);
        // A non-null downloadDir is what makes perform take the download path.
        config.downloadDir = dir;
        config.fileName = fileName;
        execute(config);
    }

    private RequestConfig newConfig(String url) {
        RequestConfig config = new RequestConfig();
        config.url = url;
        config.responseParser = parser;
        config.listener = listener;
        config.request = Request.createInstance(requestCode);
        config.request.requestUrl = url;
        return config;
    }

    /**
     * 执行(或重新执行)一个请求; 请求头取此刻的值
     */
    public void execute(final RequestConfig config) {
        // Headers are copied now, so later header edits miss this request; the options object is
        // shared.
        final com.prirara.http.config.RequestConfig globalConfig =
                new com.prirara.http.config.RequestConfig(new LinkedHashMap<>(headers), options);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                perform(config, globalConfig);
            }
        });
    }

    private void perform(final RequestConfig config, com.prirara.http.config.RequestConfig globalConfig) {
        final Request request = config.request;
        // onStart runs on the worker thread, not the main thread.
        onStart(request);
        Response response;
        try {
            if (config.downloadDir != null) {
                // The request's progress listener is wrapped so the Request is added to each call,
                // and its boolean result goes back to HttpExecutor.
                response = HttpExecutor.download(config, globalConfig, config.progressListener == null ? null
                        : new HttpExecutor.ProgressListener() {
                    @Override
                    public boolean onProgress(long progress, long total) {
                        return config.progressListener.onProgress(request, progress, total);
                    }
                });
            } else {
                if (trustManagers == null) {
                    trustManagers = getTrustManagers();
                }
                response = HttpExecutor.execute(config, globalConfig, trustManagers);
            }
        } catch (SSLHandshakeException e) {
            // The handshake failure is caught before the wider IOException, so it keeps its own
            // code and message.
            response = Response.createErrorInstance(90103, "认证失败");
        } catch (IOException e) {
            response = Response.createErrorInstance(String.valueOf(e.getMessage()));
        }
        // The raw response is kept before onResponse, which may return a different one.
        config.response = response;
        try {
            response = onResponse(config, response);
        } catch (JSONException e) {
            response = Response.createErrorInstance(e.getMessage());
        }
        // Parsing runs only for an OK response with a parser set; otherwise targetData stays
        // unset.
        if (response.isResponseOK() && config.responseParser != null) {
            response.parser = config.responseParser;
            response.targetData = config.responseParser.parse(response.data);
        }
        onFinish(request, response);
        final OnHttpListener target = config.listener;
        if (target != null) {
            final Response result = response;
            // The listener always hears on the main looper, after onFinish has run on the worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onResponse(request, result);
                }
            });
        }
    }
}
