package com.prirara.basic.utils;

import android.content.Context;

import com.mitenor.adslib.util.ToastUtil2;

/**
 * Short toasts through ToastUtil2, of a text or a string resource.
 */
public class ToastUtil extends ToastUtil2 {

    public static void show(Context context, String msg) {
        show2(context, msg);
    }

    public static void show(Context context, int resId) {
        show2(context, context.getString(resId));
    }
}
