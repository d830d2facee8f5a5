/*
 * Writes Android log lines under one shared tag, gated by a static enabled flag, and prefixes each
 * message with the stack frame of the calling class when one is found.
 */
package com.prirara.store.util;

import android.text.TextUtils;
import android.util.Log;

/***
 * 打印
 *
 */
public class LogUtil2 {

    private static boolean enabled = true;//是否打印
    private static String tag = "MyLogutil";//log的标签

    /**
     * 决定了是否需要关闭打印
     */
    public static void setEnabled(boolean enabled) {
        // Passing null keeps the current tag, since configure only replaces it for a non-empty
        // value.
        configure(enabled, null);
    }

    /**
     * @param logTag  标签--可以修改log中的名称
     */
    public static void configure(boolean enabled, String logTag) {
        LogUtil2.enabled = enabled;
        if (!TextUtils.isEmpty(logTag)) {
            tag = logTag;
        }
    }

    private static void printLog(final String className, int order, String message, final StackTraceElement[] elements) {
        // The prefix is the first frame, from the top of the current thread's stack, whose class
        // name equals the caller's exactly, such as "com.a.Foo.bar(Foo.java:12)"; frames of nested
        // or inner classes do not match.
        if (elements != null && findCallerLocation(className, elements) != null) {
            message = findCallerLocation(className, elements) + ":" + message;
        }
        Log.println(order, tag, message);
    }

    private static String findCallerLocation(final String className, final StackTraceElement[] elements) {
        String log = null;
        if (elements != null) {
            for (StackTraceElement element : elements) {
                if (className.equals(element.getClassName())) {
                    return element == null ? "" : element.toString();
                }
            }
        }
        return log;
    }

    public static void logInfo(final Class<?> caller, final String msg) {
        if (enabled) {
            logInternal(caller, Log.INFO, msg);
        }
    }

    public static void logDebug(final Class<?> caller, final String msg) {
        if (enabled) {
            logInternal(caller, Log.DEBUG, msg);
        }
    }

    public static void logError(final Class<?> caller, final String msg) {
        if (enabled) {
            logInternal(caller, Log.ERROR, msg);
        }
    }

    private static void logInternal(final Class<?> caller, final int priority, final String msg) {
        // Passing the caller's class name lets printLog pick the caller's own frame out of the
        // whole stack.
        printLog(caller.getName(), priority, msg, Thread.currentThread().getStackTrace());
    }
}
