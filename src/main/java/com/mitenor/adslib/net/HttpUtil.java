/*
 * Starts GET and form-POST requests, each under a caller-chosen integer id, and relays each task's
 * outcome to a caller callback tagged with that id. Each task sits in a static id-keyed table from
 * just before it starts until it reports success, cancel or failure; the caller's callback runs
 * first and the entry is then dropped. Progress reports from tasks are swallowed, since the
 * caller-facing callback has no progress method.
 */
package com.mitenor.adslib.net;

import android.util.SparseArray;

import com.mitenor.adslib.business.logging.AdLog;
import com.mitenor.adslib.net.task.BaseTask;
import com.mitenor.adslib.net.task.FormPostTask;
import com.mitenor.adslib.net.task.HttpTask;

import java.util.Map;

public class HttpUtil {

    /**
     * Live tasks keyed by request id; the 5 is only the starting capacity. A second request with
     * an id already present replaces the stored task, and whichever of the two finishes first
     * removes the shared entry.
     */
    private static final SparseArray<BaseTask> requests = new SparseArray<>(5);

    public static <T> void get(final int requestId, String url, final Callback<T> callback) {
        if (null == callback) {
            new NullPointerException("callback cannot be NULL");
        }

        // Wraps the caller callback in the task-level callback and captures requestId, so every
        // relayed event carries it, including the parsing of the raw result.
        HttpTask task = new HttpTask(url, null, new com.mitenor.adslib.net.callback.Callback<T>() {
            @Override
            public void onProgress(long total, long current) {

            }

            @Override
            public void onSuccess(T result) {
                callback.onSuccess(requestId, result);
                removeRequest(requestId);
            }

            @Override
            public void onCancel() {
                callback.onCancel(requestId);
                removeRequest(requestId);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                callback.onFailure(requestId, t, errorNo, strMsg);
                removeRequest(requestId);
            }

            @Override
            public T parseEntity(Object originalResult) {
                return callback.parseEntity(requestId, originalResult);
            }
        });
        // Registered before start, so the entry already exists when any completion handler tries
        // to remove it.
        requests.put(requestId, task);
        task.start();
    }

    public static <T> void post(final int requestId, final String url, Map<String, String> params,
                                final Callback<T> callback) {
        if (null == callback) {
            new NullPointerException("callback cannot be NULL");
        }

        FormPostTask task = new FormPostTask(url, params, new com.mitenor.adslib.net.callback.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(requestId, result);
                removeRequest(requestId);
            }

            @Override
            public void onCancel() {
                AdLog.logInfo("HttpUrlUtil", "HttpUrlUtil post onCancel: url="+url);
                callback.onCancel(requestId);
                removeRequest(requestId);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                AdLog.logInfo("HttpUrlUtil", "HttpUrlUtil post onFailure: errorNo="+errorNo+",msg="+strMsg);
                callback.onFailure(requestId, t, errorNo, strMsg);
                removeRequest(requestId);
            }

            @Override
            public void onProgress(long total, long current) {

            }

            @Override
            public T parseEntity(Object originalResult) {
                // Logs the raw result before the caller turns it into T.
                AdLog.logInfo("HttpUrlUtil", "HttpUrlUtil post parseEntity: originalResult="+originalResult);
                return callback.parseEntity(requestId, originalResult);
            }
        });

        requests.put(requestId, task);
        task.start();
    }

    private static void removeRequest(int requestId) {
        requests.remove(requestId);
    }

    /**
     * Caller-facing callbacks. The request id is passed back so that one instance can serve
     * several requests.
     */
    public interface Callback<T> {

        /**
         * @param result,  可以使原始数据 如byte[], 可以使String(JSON/XML)， 或者直接就是解析之后的实体
         */
        void onSuccess(int requestId, T result);

        void onCancel(int requestId);

        void onFailure(int requestId, Throwable t, int errorNo, String strMsg);

        /**解析实体，开发者在这程序中，应该明确知道自己即将解析成的实体bean*/
        T parseEntity(int requestId, Object originalResult);
    }


}
