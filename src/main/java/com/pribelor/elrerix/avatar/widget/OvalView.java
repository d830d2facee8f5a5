/*
 * Paints a translucent black filled half-oval over the lower half of the view's bounds. init
 * builds the paint and rectangle once, onLayout stretches the rectangle to the current width and
 * height, and onDraw fills a 180-degree wedge of the oval inscribed in it.
 */
package com.pribelor.elrerix.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.pribelor.elrerix.avatar.R;

public class OvalView extends View {
    private RectF ovalRect;
    private Paint paint;
    private int defaultWidth;
    private int defaultHeight;

    public OvalView(Context context) {
        super(context);
        init();
    }

    public OvalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OvalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        // The alpha byte 0x77 lets the content behind show through the black fill.
        paint.setColor(Color.parseColor("#77000000"));
        paint.setAntiAlias(true);
        defaultWidth = (int) (getContext().getResources().getDimension(R.dimen.dp_60));
        defaultHeight = (int) (getContext().getResources().getDimension(R.dimen.dp_30));
        ovalRect = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The rectangle is in view-local coordinates starting at 0,0, so it covers the whole view
        // wherever the view sits in its parent.
        ovalRect.left = 0;
        ovalRect.top = 0;
        ovalRect.right = getWidth();
        ovalRect.bottom = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android angles run clockwise from the positive x axis, so sweeping from 0 to 180 with
        // useCenter true fills the bottom half as a wedge closed through the centre.
        canvas.drawArc(ovalRect, 0,180,true,paint);
    }
}
