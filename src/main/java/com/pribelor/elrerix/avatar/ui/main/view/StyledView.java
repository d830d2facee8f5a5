/*
 * A plain View subclass with only the constructor that takes attributes, the one Android calls
 * when it inflates a view from XML.
 */
package com.pribelor.elrerix.avatar.ui.main.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class StyledView extends View
{
    public StyledView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
