package com.mitenor.adslib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp to px and the screen size in pixels.
 */
public class DensityUtils {

  public static int dpToPx(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  public static int dp2px(Context context, int dp) {
    return dpToPx(context, dp);
  }

  public static int dip2px(Context context, int dp) {
    return dpToPx(context, dp);
  }

  public static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return metrics.widthPixels;
  }

  public static int getScreenHeight(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return metrics.heightPixels;
  }
}
