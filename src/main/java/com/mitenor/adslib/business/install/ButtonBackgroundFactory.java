/*
 * Builds a button background by passing 2 dp and 1 dp, converted to pixels for the screen density,
 * together with white and PRIMARY_BLUE to ShapeUtil.createBordered.
 */
package com.mitenor.adslib.business.install;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.ShapeUtil;

public class ButtonBackgroundFactory {

    public static Drawable createBackground(Context context) {
        Drawable shape = ShapeUtil.createBordered(
                DensityUtils.dpToPx(context, 2),
                Color.WHITE,
                DensityUtils.dpToPx(context, 1),
                UiColors.PRIMARY_BLUE
        );
        return shape;
    }
}
