/*
 * Resolves resources: getDrawableId returns 0 when no drawable has the given name, and
 * getDimensionPixels truncates the pixel size toward zero.
 */
package com.pribelor.elrerix.avatar.util;

import android.content.Context;

public class ResourceUtil {

    public static int getDrawableId(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());

    }

    public static int getDimensionPixels(Context context, int dimensionResId) {
        return (int) context.getResources().getDimension(dimensionResId);
    }
}
