/*
 * Paints the activity's status bar on Lollipop and later and does nothing on older releases.
 * setColor paints a darkened copy of the colour, made by calculateStatusColor.
 * setTranslucentForImageView lets the content run under a black bar instead.
 */
package com.prirara.basic.status;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar. The alpha (0-255) darkens the colour by that much.
 */
public class StatusBarUtil {
    /**
     * 112 of 255 keeps about 56% of each channel, since 1 - 112/255 ≈ 0.561.
     */
    public static final int DEFAULT_STATUS_BAR_ALPHA = 112;

    public static void setColor(Activity activity, int color) {
        setColor(activity, color, DEFAULT_STATUS_BAR_ALPHA);
    }

    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor only shows while the window draws the bar background and the
            // translucent status flag is off, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(calculateStatusColor(color, alpha));
        }
    }

    /**
     * The content is laid out under a see-through black bar of the given alpha; needOffsetView,
     * if given, is pushed down by the bar's height.
     */
    public static void setTranslucentForImageView(Activity activity, int alpha, View needOffsetView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This sets the decor view's whole flag set, so any light status bar flag set earlier
            // is cleared here.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
            if (needOffsetView != null) {
                // The height is the platform's own status_bar_height dimen; when it is not found,
                // height is 0 and the padding stays as it was.
                int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
                needOffsetView.setPadding(needOffsetView.getPaddingLeft(),
                        needOffsetView.getPaddingTop() + height,
                        needOffsetView.getPaddingRight(), needOffsetView.getPaddingBottom());
            }
        }
    }

    private static int calculateStatusColor(int color, int alpha) {
        // Each channel is scaled by 1 - alpha/255 and rounded. For example, red 200 at alpha 112
        // gives 200 × 0.561 + 0.5 = 112.7, so 112. The input's own alpha is dropped and the result
        // is opaque.
        float scale = 1 - alpha / 255f;
        int red = (int) (Color.red(color) * scale + 0.5);
        int green = (int) (Color.green(color) * scale + 0.5);
        int blue = (int) (Color.blue(color) * scale + 0.5);
        return Color.rgb(red, green, blue);
    }
}
