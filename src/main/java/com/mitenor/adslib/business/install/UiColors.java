/*
 * Shared color constants, parsed once from hex strings into ARGB ints.
 */
package com.mitenor.adslib.business.install;

import android.graphics.Color;

public class UiColors {
    public static final int PRIMARY_BLUE = Color.parseColor("#1D84FB");
    public static final int BACKGROUND_GRAY = Color.parseColor("#FAFAFA");
}
