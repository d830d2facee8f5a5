package com.common.log;

import android.util.Log;

/**
 * The app's debug logger: one-argument messages to android.util.Log under one tag.
 */
public class LogUtil {

    private static final String TAG = "LogUtil2";

    public static void log(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
