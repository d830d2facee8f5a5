package com.prirara.basic.utils;

import android.util.Log;

import com.prirara.store.util.LogUtil2;

/**
 * The basic library's logger over LogUtil2: debug lines only while enabled (BaseApplication sets
 * it from isDebugModel()), errors always, tagged with the caller's class.
 */
public class LogUtil extends LogUtil2 {

    public static void debug(Class<?> caller, String msg) {
        logDebug(caller, msg);
    }

    public static void error(Class<?> caller, String msg) {
        Log.e(caller.getSimpleName(), String.valueOf(msg));
    }
}
