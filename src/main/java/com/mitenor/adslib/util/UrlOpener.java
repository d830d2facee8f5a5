package com.mitenor.adslib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a url in the system browser.
 */
public class UrlOpener {

  public static void openUrl(Context context, String url) {
    //打开系统浏览器
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
