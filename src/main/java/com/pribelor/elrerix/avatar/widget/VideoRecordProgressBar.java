/*
 * Draws a circular record button that animates a recording countdown. A Scroller with a linear
 * interpolator serves as the clock: startProgress runs it from 0 to maxTime over maxTime
 * milliseconds, and computeScroll turns its position into the arc sweep, ring growth and delegate
 * progress calls. computeScroll then calls postInvalidate, so drawing and computeScroll keep
 * repeating frame after frame. finishProgress starts a second 500 ms scroll that shrinks the ring
 * toward minSize, after which, if a delegate is set, it hears onRecordFinished and the view
 * returns to idle. state selects what onDraw paints, and states share geometry through
 * currentRadius, fillRadius and ratio.
 */
package com.pribelor.elrerix.avatar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.pribelor.elrerix.avatar.R;
import com.prirara.basic.utils.DisplayUtil;

/**
 * 录制视频的进度条
 */
public class VideoRecordProgressBar extends View {
    private static final int STATE_IDLE = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_FINISHING = 3;
    /**
     * The scroller's x distance equals this, so currX reads as elapsed milliseconds.
     */
    private static final int DEFAULT_MAX_TIME = 5000;
    /**
     * Milliseconds the ring takes to shrink back after finishProgress.
     */
    private static final int BACK_SCROLL_DURATION = 500;
    private int state = STATE_IDLE;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint fillPaint;
    private Paint pointerPaint;
    private RectF arcRect;
    private Scroller scroller;
    private int maxTime = DEFAULT_MAX_TIME;
    private float sweepAngle;
    private ProgressDelegate delegate;

    private int minSize;
    private int maxSize;
    private int progressColor;
    /**
     * Set from maxSize / minSize, e.g. 80dp / 40dp = 2; the idle ring radius is baseRadius divided
     * by it.
     */
    private float scale;
    /**
     * Falls from scale to 0 early in recording, and currentRadius in onDraw grows as it falls.
     */
    private float currentScale = 1f;
    /**
     * Fill-disc multiplier: set to scale while idle and cut by 0.01 on each recording frame.
     */
    private float ratio;
    /**
     * Pixels the ring has shrunk so far while finishing; it works out to the scroller's currX.
     */
    private float backOffset;
    private float fillRadius;
    /**
     * Pixels the ring must shrink while finishing: currentRadius minus half of minSize.
     */
    private int backDistance = 0;
    private int viewWidth;
    private int viewHeight;
    private float currentRadius;
    private int ringWidth;

    public VideoRecordProgressBar(Context context) {
        super(context);
        init(null);
    }

    public VideoRecordProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VideoRecordProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrSet) {
        try {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrSet, R.styleable.VideoRecordProgressBar);
            // If anything here throws, sizes and ring width stay 0.
            maxTime = typedArray.getInt(R.styleable.VideoRecordProgressBar_maxTime, DEFAULT_MAX_TIME);
            ringWidth = (int) typedArray.getDimension(R.styleable.VideoRecordProgressBar_ringWidth,
                    DisplayUtil.dip2px(getContext(), 5));
            progressColor = typedArray.getColor(R.styleable.VideoRecordProgressBar_progressColor, Color.parseColor("#40BAFF"));
            minSize = (int) typedArray.getDimension(R.styleable.VideoRecordProgressBar_minSize, DisplayUtil.dip2px(getContext(), 40));
            maxSize = (int) typedArray.getDimension(R.styleable.VideoRecordProgressBar_maxSize, DisplayUtil.dip2px(getContext(), 80));
            // Multiplying by 1f makes this a float division, e.g. 160 px / 80 px = 2.0 rather than
            // an integer result.
            scale = maxSize * 1f / minSize * 1f;
            currentScale = scale;
            typedArray.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        trackPaint = new Paint();
        trackPaint.setStrokeWidth(ringWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#ffffffff"));
        trackPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        // Two pixels wider than the track, so the arc drawn over the white ring covers its edges.
        progressPaint.setStrokeWidth(ringWidth + 2);
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(ringWidth);
        fillPaint.setColor(progressColor);
        fillPaint.setAntiAlias(true);

        pointerPaint = new Paint();
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setStrokeWidth(ringWidth);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(Color.parseColor("#ed068a"));
        pointerPaint.setAntiAlias(true);

        // Linear timing keeps the scroll position proportional to elapsed time, so the sweep
        // advances evenly.
        scroller = new Scroller(getContext(), new LinearInterpolator());
        arcRect = new RectF();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always takes a maxSize square; onDraw centres its arc
        // correctly only when width equals height.
        setMeasuredDimension(maxSize, maxSize);
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Largest usable radius, e.g. a 160 px square with a 10 px ring gives min(80 - 5, 80) - 5
        // = 70.
        int baseRadius = Math.min(viewWidth / 2 - ringWidth / 2, viewHeight / 2) - ringWidth / 2;
        switch (state) {
            case STATE_IDLE:
                // Idle ring radius, e.g. 70 / 2 + 5 = 40; the pointer disc behind it is 15dp
                // larger.
                float minRadius = baseRadius / scale + ringWidth / 2;
                float cx = viewWidth / 2;
                float cy = viewHeight / 2;
                canvas.drawCircle(cx, cy, minRadius + DisplayUtil.dip2px(getContext(), 15), pointerPaint);
                canvas.drawCircle(cx, cy, minRadius, trackPaint);
                // Primes the fill multiplier so the next recording starts its fill shrink from
                // scale.
                ratio = scale;
                break;
            case STATE_RECORDING:
                // Equals the idle radius while currentScale equals scale and grows as currentScale
                // reaches 0, e.g. 35 + (70 - 40 + 5) + 5 = 75 with minSize 80 px.
                currentRadius = baseRadius / scale + (baseRadius - minSize / 2 + ringWidth / 2) * (1 - currentScale / scale) +
                        ringWidth / 2;
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, currentRadius, trackPaint);
                // Steps once per drawn frame rather than per millisecond, so the fill shrinks at
                // the display's frame rate, e.g. from 60 * 2 = 120 to the clamp of 60 after 100
                // frames.
                ratio -= 0.01f;
                fillRadius = (baseRadius - ringWidth) * ratio;
                if (fillRadius > baseRadius - ringWidth) {
                    canvas.drawCircle(viewWidth / 2, viewHeight / 2, fillRadius, fillPaint);
                } else {
                    fillRadius = baseRadius - ringWidth;
                    canvas.drawCircle(viewWidth / 2, viewHeight / 2, fillRadius, fillPaint);
                }

                // With a square view baseRadius is viewWidth/2 - ringWidth, so left and right come
                // to viewWidth/2 minus and plus currentRadius, e.g. 5 and 155 for radius 75 in 160
                // px.
                arcRect.left = baseRadius - currentRadius + ringWidth;
                arcRect.bottom = viewHeight / 2 + currentRadius;
                arcRect.top = viewHeight / 2 - currentRadius;
                arcRect.right = viewWidth - (baseRadius - currentRadius) - ringWidth;
                // Starts at the top (270 degrees) and runs clockwise by sweepAngle.
                canvas.drawArc(arcRect, 270, sweepAngle, false, progressPaint);
                break;
            case STATE_FINISHING:
                // Shrinks the ring from currentRadius down to minSize/2 as backOffset reaches
                // backDistance.
                float offsetRadius = currentRadius - backOffset;
                // Grows the fill disc from fillRadius toward twice that as backOffset nears
                // backDistance, capped at rr, the idle pointer-disc radius.
                float grownRadius = fillRadius + fillRadius * (backOffset / backDistance * 1f);
                float rr = baseRadius / scale + ringWidth / 2 + DisplayUtil.dip2px(getContext(), 15);
                float finishRadius = grownRadius > rr ? rr : grownRadius;
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, finishRadius, fillPaint);
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, offsetRadius, trackPaint);
                break;
            default:break;
        }
    }

    /**
     * False while a recording or shrink scroll is still running.
     */
    public boolean isScrollFinished() {
        return scroller.isFinished();
    }

    public void startProgress() {
        // Ignored while any scroll runs, including the finishing shrink, so repeated calls cannot
        // restart the clock.
        if (scroller.isFinished()) {
            state = STATE_RECORDING;
            // computeScroll replaces this on the next frame with currX / maxTime * 360.
            sweepAngle = 270f;
            scroller.startScroll(0, 0, maxTime, 0, maxTime);
        }
    }

    public void reset() {
        // After abortAnimation, computeScrollOffset returns false, so computeScroll sends no
        // further callbacks.
        scroller.abortAnimation();
        state = STATE_IDLE;
        // postInvalidate may be called from any thread, and computeScroll also reaches this after
        // a completed shrink.
        postInvalidate();
    }

    public void finishProgress() {
        // Only a recording, running or timed out, can finish; calls while idle or finishing are
        // ignored.
        if (state != STATE_RECORDING) {
            return;
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        state = STATE_FINISHING;
        // Shrink distance to reach minSize, e.g. 75 - 40 = 35 px; used as the scroll distance, so
        // currX counts those pixels.
        backDistance = (int) (currentRadius - (minSize / 2));
        scroller.startScroll(0, 0, backDistance, 0, BACK_SCROLL_DURATION);
        sweepAngle = 0;
        postInvalidate();
    }

    @Override public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            // Runs in every state, e.g. currX 2500 of 5000 gives 180 degrees, but only the
            // recording branch of onDraw draws the arc.
            sweepAngle = scroller.getCurrX() * 1f / maxTime * 1f * 360;
            switch (state) {
                case STATE_RECORDING:
                    if (delegate != null) {
                        // Passes elapsed milliseconds of the recording as currentX.
                        delegate.onProgress(maxTime, scroller.getCurrX());
                    }
                    // The factor of 50 brings this to 0 after maxTime/50 ms, e.g. 100 ms of a 5000
                    // ms recording, so the ring expands almost at once and then holds.
                    currentScale = scale * (Math.max(maxTime - scroller.getCurrX() * 50, 0) * 1f / maxTime * 1f);
                    break;
                case STATE_FINISHING:
                    // Only the pass in which the scroller reaches its end sees isFinished true
                    // here; reset runs only inside this check, so with no delegate the state stays
                    // FINISHING.
                    if (scroller.isFinished() && delegate != null) {
                        delegate.onRecordFinished(true);
                        reset();
                    }
                    // Reduces to currX, the pixels shrunk so far.
                    backOffset = backDistance * (scroller.getCurrX() * 1f / backDistance * 1f);
                	break;
                    default:break;
            }
        }
        // Runs on every pass, so a redraw is always pending, which also drives the per-frame ratio
        // step in onDraw.
        postInvalidate();
    }

    public void setDelegate(ProgressDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Read by startProgress and by every computeScroll, so a change during recording rescales the
     * sweep against the distance already started.
     */
    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public void setRingWidth(int ringWidth) {
        // Only the geometry in onDraw sees the new width; the paint stroke widths were fixed in
        // init, and no redraw is requested here.
        this.ringWidth = ringWidth;
    }

    public interface ProgressDelegate {
        /**
         * currentX is elapsed milliseconds out of maxTime.
         */
        void onProgress(int maxTime, int currentX);

        /**
         * Called with true from computeScroll once the finishing shrink completes.
         */
        void onRecordFinished(boolean isSuccess);
    }
}
