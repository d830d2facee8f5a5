package com.prirara.basic.status;

import android.app.Activity;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;

/**
 * Changes the colour of the status bar's text and icons: dark ones for a dark text colour, light
 * ones otherwise (the system offers only these two).
 */
public class StatusBarHelper {

    public static void setStatus(Activity activity, boolean modify, int textColor) {
        if (!modify || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (ColorUtils.calculateLuminance(textColor) < 0.5) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
