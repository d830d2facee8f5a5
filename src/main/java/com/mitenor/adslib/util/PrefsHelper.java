package com.mitenor.adslib.util;

import android.content.Context;

/**
 * Strings kept in a named SharedPreferences file.
 */
public class PrefsHelper {

  public static String getString(Context context, String fileName, String key, String defValue) {
    return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
  }

  public static void putString(Context context, String fileName, String key, String value) {
    context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
  }
}
