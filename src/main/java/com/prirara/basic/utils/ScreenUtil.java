/*
 * One shared instance is built on the first request, so later calls may pass any context.
 */
package com.prirara.basic.utils;

import android.content.Context;

import com.pribelor.elrerix.avatar.util.DisplayMetricsUtil;

/**
 * Screen size in pixels, from DisplayMetricsUtil, for the application's context.
 */
public class ScreenUtil {
    private static ScreenUtil instance;
    private final Context context;

    private ScreenUtil(Context context) {
        // Keeping the application context, not the caller's, stops the static instance from
        // holding an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads on first use cannot build two instances; the context of
     * every later call is ignored.
     */
    public static synchronized ScreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUtil(context);
        }
        return instance;
    }

    public int getScreenWidth() {
        return DisplayMetricsUtil.getScreenWidth(context);
    }

    public int getScreenHeight() {
        return DisplayMetricsUtil.getScreenHeight(context);
    }
}
