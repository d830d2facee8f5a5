/*
 * Formats and rounds floats; String.format uses the default locale, so the decimal separator may
 * not be a dot.
 */
package com.pribelor.elrerix.avatar.util;

import android.content.Context;

import java.math.BigDecimal;

/**
 * Input an original number and out put the formatted number
 */

public class NumberFormatUtil {

    public static String formatTwoDecimals(Context mContext, float num) {
        return String.format("%.2f", num);

    }

    public static String formatInteger(Context mContext, float num) {
        return String.format("%.0f", num);
    }


    public static float roundTo(int numFration, float num) {
        // new BigDecimal(float) takes the exact binary value; for example, roundTo(1, 0.25f)
        // rounds half up to 0.3f.
        BigDecimal numNeed = new BigDecimal(num);
        numNeed = numNeed.setScale(numFration, BigDecimal.ROUND_HALF_UP);
        return numNeed.floatValue();
    }
}
