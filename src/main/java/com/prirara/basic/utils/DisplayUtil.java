package com.prirara.basic.utils;

import android.content.Context;

import com.pribelor.elrerix.avatar.util.DisplayMetricsUtil;

public class DisplayUtil {

    /**
     * dp to the nearest pixel, e.g. 10 dp at density 2.0 gives 20 px.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * DisplayMetricsUtil.getDensity(context) + 0.5f);
    }
}
