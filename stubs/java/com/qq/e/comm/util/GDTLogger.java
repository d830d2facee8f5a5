// Stand-in for the GDT ad SDK's com.qq.e.comm.util.GDTLogger (the SDK isn't served): logs to logcat.
package com.qq.e.comm.util;

import android.util.Log;

public class GDTLogger {

    public static void e(String msg, Throwable t) {
        Log.e("ads", msg, t);
    }
}
