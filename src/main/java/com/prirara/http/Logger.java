/*
 * Logs errors tagged with the caller's simple class name; a null message is logged as "null".
 */
package com.prirara.http;

import android.util.Log;

/**
 * 文件描述：网络库日志
 */

class Logger {

    static void error(Class<?> caller, String msg) {
        Log.e(caller.getSimpleName(), String.valueOf(msg));
    }
}
