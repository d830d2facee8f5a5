package com.prirara.basic.utils;

import android.content.Context;

import com.pribelor.elrerix.avatar.util.DisplayUtil2;

/**
 * Screen size in pixels, from DisplayUtil2, for the application's context.
 */
public class ScreenUtil {
    private static ScreenUtil instance;
    private final Context context;

    private ScreenUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUtil(context);
        }
        return instance;
    }

    public int getScreenWidth() {
        return DisplayUtil2.getScreenWidth(context);
    }

    public int getScreenHeight() {
        return DisplayUtil2.getScreenHeight(context);
    }
}
