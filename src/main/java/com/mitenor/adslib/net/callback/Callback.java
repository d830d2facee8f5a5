/*
 * Task-level hooks for transfer progress, success with a parsed result, cancel, failure, and
 * turning the raw result into T.
 */
package com.mitenor.adslib.net.callback;

public interface Callback<T> {
    void onProgress(long total, long current);

    void onSuccess(T result);

    void onCancel();

    void onFailure(Throwable t, int errorNo, String strMsg);

    /**解析实体，开发者在这程序中，可以明确知道自己即将解析成的实体bean是什么*/
    T parseEntity(Object originalResult);
}
