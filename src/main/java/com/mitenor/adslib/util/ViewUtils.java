/*
 * Sets a view's background through whichever View method the running platform version offers, and
 * sets its visibility. The Bitmap overload wraps the bitmap in a BitmapDrawable built with the
 * view's resources and then takes the same version check.
 */
package com.mitenor.adslib.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View helpers: background and visibility.
 */
public class ViewUtils {

  public static void setBackground(View view, Drawable drawable) {
    // View.setBackground exists from API 16 (JELLY_BEAN); older versions only have the deprecated
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }

  public static void setBackground(View view, Bitmap bitmap) {
    setBackground(view, new BitmapDrawable(view.getResources(), bitmap));
  }

  public static void setVisibility(View view, int visibility) {
    view.setVisibility(visibility);
  }
}
