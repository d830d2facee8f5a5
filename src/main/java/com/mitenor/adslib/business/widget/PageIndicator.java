/*
 * A row of page dots driven by an AutoViewFlipper. setAutoViewFlipper reads the child count and
 * the current index, then registers this view as a flip listener. Each flip stores the new index
 * and schedules a 200 ms delayed runnable, which moves the selected dot, redraws and notifies the
 * PageSelectedListener. A new flip cancels the pending runnable first, so rapid flips collapse
 * into one selection. One drawable serves every dot, drawn in the default state for each page and
 * drawn again in the selected state on top. setIndicator must be called before measuring or
 * drawing, because the dot size comes from it.
 */
package com.mitenor.adslib.business.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View implements AutoViewFlipper.FlipListener {

    private Drawable indicatorDrawable;
    private int indicatorMargin;

    /**
     * Captured once in setAutoViewFlipper; children added to the flipper later are not counted.
     */
    private int pageCount;
    private int selectedPosition;
    /**
     * Fractional shift of the selected dot, in item steps; it stays 0 unless assigned.
     */
    private float offset;
    private int itemSize;
    private int contentWidth;
    private int totalWidth;
    private PageSelectedListener pageSelectedListener;
    /**
     * setAutoViewFlipper sets this to true, and then the pending index is used as is; when false,
     * the index is wrapped by pageCount.
     */
    private boolean autoFlip = true;

    private int pendingPosition = 0;
    private Runnable selectRunnable = new Runnable() {
        @Override
        public void run() {
            int position = 0;
            if (autoFlip) {
                position = pendingPosition;
            } else {
                position = pendingPosition % pageCount;
            }
            selectedPosition = position;
            invalidate();
            if (pageSelectedListener != null) {
                pageSelectedListener.onPageSelected(position);
            }
        }
    };

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Padding plus N dots plus N-1 gaps. For example, 5 dots of 20 px with a 10 px margin and
        // no padding give 100 + 40 = 140. EXACTLY keeps the larger of content and spec, so the
        // result can exceed the spec; AT_MOST keeps the smaller; UNSPECIFIED uses the content
        // width.
        contentWidth = getPaddingLeft() + getPaddingRight() + itemSize * pageCount + indicatorMargin * (pageCount - 1);
        totalWidth = contentWidth;
        if (mode == MeasureSpec.EXACTLY) {
            totalWidth = Math.max(contentWidth, size);
        } else if (mode == MeasureSpec.AT_MOST) {
            totalWidth = Math.min(contentWidth, size);
        }
        return totalWidth;
    }

    private int measureHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY returns the spec size unchanged; otherwise the height is padding plus one dot,
        // capped by the spec under AT_MOST.
        if (mode != MeasureSpec.EXACTLY) {
            int contentHeight = getPaddingTop() + getPaddingBottom() + itemSize;
            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(contentHeight, size);
            } else {
                size = contentHeight;
            }
        }
        return size;
    }

    private void updateIndicatorSize() {
        // The larger intrinsic side is used as the step, so the spacing is square. The bounds stay
        // anchored at the origin, and every position comes from canvas translation.
        itemSize = Math.max(indicatorDrawable.getIntrinsicWidth(), indicatorDrawable.getIntrinsicHeight());
        indicatorDrawable.setBounds(0, 0, indicatorDrawable.getIntrinsicWidth(), indicatorDrawable.getIntrinsicHeight());
    }

    @Override
    public void onFlipNext(AutoViewFlipper flipper, int position) {
        pendingPosition = position;
        removeCallbacks(selectRunnable);
        // The 200 ms delay matches the flip animation length in AutoViewFlipper, so the dot moves
        // once the slide has ended.
        postDelayed(selectRunnable, 200);
    }

    @Override
    public void onFlipPrevious(AutoViewFlipper flipper, int position) {
        pendingPosition = position;
        removeCallbacks(selectRunnable);
        postDelayed(selectRunnable, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending selection so that it does not run after detach.
        removeCallbacks(selectRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Centres the row. For example, a total of 300 and content of 140 with no padding give
        // translateX = 80.
        int drawWidth = totalWidth / 2 - contentWidth / 2;
        int translateX = drawWidth + getPaddingLeft();

        canvas.translate(translateX, getPaddingTop());
        for (int i = 0; i < pageCount; i++) {
            // Every dot is drawn first in the empty state; the selected dot is drawn afterwards
            // over its slot.
            indicatorDrawable.setState(EMPTY_STATE_SET);
            indicatorDrawable.draw(canvas);
            canvas.translate(itemSize + indicatorMargin, 0);
        }
        canvas.restore();
        // For example, with item 20, margin 10, selectedPosition 2 and offset 0, the selected dot
        // is shifted 60 px from the first dot.
        float selectedTranslate = (itemSize + indicatorMargin) * (selectedPosition + offset);
        canvas.translate(translateX, getPaddingTop());
        canvas.translate(selectedTranslate, 0);
        indicatorDrawable.setState(SELECTED_STATE_SET);
        indicatorDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public void setAutoViewFlipper(AutoViewFlipper autoViewFlipper) {
        if (autoViewFlipper != null) {
            this.pageCount = autoViewFlipper.getChildCount();
            this.autoFlip = true;
            selectedPosition = autoViewFlipper.getDisplayedChild();
            autoViewFlipper.addFlipListener(this);
            invalidate();
        }
    }

    public void setIndicator(Drawable indicatorDrawable) {
        this.indicatorDrawable = indicatorDrawable;
        updateIndicatorSize();
    }

    public void setIndicatorMargin(int indicatorMargin) {
        this.indicatorMargin = indicatorMargin;
    }

    public void setOnPageSelectedListener(PageSelectedListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }
}
