/*
 * Shows a message as a short-duration toast.
 */
package com.mitenor.adslib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * A simple toast util.
 */
public class ShortToast {

  public static void show(Context context, String msg) {
    // Toast needs a thread with a Looper, normally the main thread.
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }
}
