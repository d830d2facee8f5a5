/*
 * Creates GradientDrawable backgrounds with a corner radius and fill color, optionally with a
 * border stroke.
 */
package com.mitenor.adslib.util;

import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {


  public static GradientDrawable createRounded(int radius, int color) {

    GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(radius);
    drawable.setColor(color);

    return drawable;

  }

  /**
   * Adds a stroke of the given width and color to a rounded fill built by createRounded.
   */
  public static GradientDrawable createBordered(int radius, int color, int border, int borderColor) {
    GradientDrawable corner = createRounded(radius, color);
    corner.setStroke(border, borderColor);
    return corner;
  }


}
