/*
 * Reads display width, height and density from an Activity's window manager, a Context's
 * resources, or, for getRealScreenHeight, the real metrics that also count areas covered by system
 * bars.
 */
package com.pribelor.elrerix.avatar.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayMetricsUtil {

    private DisplayMetricsUtil() {
    }

    /**
     * Get the screen width in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Get the screen height in pixels.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getRealScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        int height;
        // getRealMetrics is called directly above JELLY_BEAN_MR1 (API 17); at or below that level
        // the method is looked up by reflection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            height = dm.heightPixels;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            try {
                Class c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the reflective lookup or call fails, dm was never filled and heightPixels keeps
            // its default of 0.
            height = dm.heightPixels;
        }
        return height;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // Uses the Resources' display metrics instead of the WindowManager's default display.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }


    public static float getDensity(Context context) {
        // Density is the factor from dp to pixels; for example, 2.0 means 1 dp is drawn as 2 px.
        return context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

}
