/*
 * Builds a StateListDrawable that picks one of four drawables from the view's state.
 */
package com.mitenor.adslib.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class SelectorDrawableUtil {

    public static StateListDrawable createSelector(Drawable normal, Drawable pressed,
        Drawable focused, Drawable selected) {
        // StateListDrawable uses the first state set that matches, so the order sets priority.
        // Enabled and focused wins over enabled and pressed, which wins over enabled and selected,
        // so a view that is both pressed and focused shows focused. The single-state entries cover
        // disabled views, and the empty set catches everything else with normal.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
            focused);
        selector.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
            pressed);
        selector.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled },
            selected);

        selector.addState(new int[] { android.R.attr.state_focused }, focused);
        selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
        selector.addState(new int[] { android.R.attr.state_selected }, selected);

        selector.addState(new int[] { android.R.attr.state_enabled }, normal);
        // default
        selector.addState(new int[] {}, normal);

        return selector;
    }
}
