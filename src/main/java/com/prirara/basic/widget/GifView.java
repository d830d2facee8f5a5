package com.prirara.basic.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mitenor.adslib.business.widget.GifView2;

/**
 * The GIF progress view of the base pages (id base_progress_gv); it plays like GifView2.
 */
public class GifView extends GifView2 {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
