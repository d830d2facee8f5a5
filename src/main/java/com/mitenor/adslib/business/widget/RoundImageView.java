package com.mitenor.adslib.business.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Image view that, with shape 2, clips its drawing to a rectangle with round corners of the given
 * radius; other shapes draw plain. It records touches like ClickTrackingImageView, because the
 * interstitial's click handler reads them from it.
 */
public class RoundImageView extends ClickTrackingImageView {

    private int shape;
    private int roundRadius;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public void setShape(int shape) {
        this.shape = shape;
        invalidate();
    }

    public void setRoundRadius(int roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shape != 2) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, roundRadius, roundRadius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
