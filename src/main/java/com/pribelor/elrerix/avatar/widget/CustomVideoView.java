/*
 * A VideoView whose measured size comes from a width and height set in code rather than from the
 * video: each setter stores its value and requests a new layout, and onMeasure passes the stored
 * pair through getDefaultSize.
 */
package com.pribelor.elrerix.avatar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideWidth(int videoWidth) {
        this.videoWidth = videoWidth;
        requestLayout();
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
        requestLayout();
    }

    /**
     * getDefaultSize uses the stored value only when the spec is UNSPECIFIED; under AT_MOST or
     * EXACTLY the parent's size wins, so the setters only matter when the parent leaves a
     * dimension open.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(videoWidth, widthMeasureSpec),
                getDefaultSize(videoHeight, heightMeasureSpec));
    }
}
