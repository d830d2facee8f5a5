package com.umeng.socialize;

import android.content.Context;

/**
 * Stand-in for Umeng's share API (com.umeng.socialize.UMShareAPI), which is not served: one
 * instance bound to the application context.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context.getApplicationContext());
        }
        return instance;
    }
}
