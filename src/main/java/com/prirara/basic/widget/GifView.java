package com.prirara.basic.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mitenor.adslib.business.widget.GifMovieView;

/**
 * The GIF progress view of the base pages (id base_progress_gv); it plays like GifMovieView.
 */
public class GifView extends GifMovieView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
