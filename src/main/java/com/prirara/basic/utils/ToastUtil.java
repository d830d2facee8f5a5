package com.prirara.basic.utils;

import android.content.Context;

import com.mitenor.adslib.util.ShortToast;

/**
 * Short toasts through ShortToast, of a text or a string resource.
 */
public class ToastUtil extends ShortToast {

    public static void show(Context context, String msg) {
        ShortToast.show(context, msg);
    }

    public static void show(Context context, int resId) {
        ShortToast.show(context, context.getString(resId));
    }
}
