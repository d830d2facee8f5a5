/*
 * Plays an animated GIF through android.graphics.Movie, decoded from a raw resource, a stream or a
 * file. onMeasure sizes the view to the movie and shrinks it uniformly to fit the parent's limits.
 * onLayout centres the scaled frame. onDraw picks the frame from the uptime clock, draws it and
 * then requests the next frame while the view is visible, so playback is a self-renewing
 * invalidate loop. Visibility, window and screen-state callbacks update the visible flag, which
 * can stop that loop or restart it.
 */
package com.mitenor.adslib.business.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifMovieView extends View {

    private int width;
    private int height;
    /**
     * Uniform factor from onMeasure, at most 1; it is later used to map view pixels into the
     * scaled canvas.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    /**
     * Uptime of the first frame drawn, with 0 meaning not started yet; the playback position is
     * measured from it.
     */
    private long startTime;
    private Movie movie;
    private int currentTime;
    /**
     * When true, onDraw repaints the current frame without advancing it and without scheduling
     * another.
     */
    private volatile boolean paused;
    private int gifResource;
    /**
     * While false, onDraw requests no further frame, so the animation stays still until a callback
     * finds the view visible again and invalidates it.
     */
    private boolean visible = true;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and above, the redraw is tied to the next display frame.
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie drawing is done on a software layer, because hardware-accelerated canvases do
            // not render it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // -1 marks that no resource id has been set; setGifSource(int) replaces it.
        gifResource = -1;
        paused = false;
        if (gifResource != -1) {
            movie = Movie.decodeStream(getResources().openRawResource(gifResource));
        }
    }

    /**
     * Offsets are in view pixels, but drawing happens after scaling, so they are divided by scale.
     * For example, scale 0.5 and offsetX 40 draw at 80 scaled units, which is 40 px on screen.
     * save and restore keep the scale from leaking into later drawing.
     */
    private void drawFrame(Canvas canvas) {
        movie.setTime(currentTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    /**
     * The position loops modulo the duration. For example, a duration of 800 ms and 2100 ms since
     * start give frame time 500. A duration of 0 is replaced by 1000 so the modulo never divides
     * by zero.
     */
    private void updateTime() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        if (duration == 0) {
            duration = 1000;
        }
        currentTime = (int) ((now - startTime) % duration);
    }


    public int getGifResource() {
        return this.gifResource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateTime();
                drawFrame(canvas);
                invalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // centered
        offsetX = (float) (getWidth() - width) / 2;
        offsetY = (float) (getHeight() - height) / 2;

        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scaleX = 1f, scaleY = 1f;

        if (movie != null) {

            int movieWidth = movie.width();
            int movieHeight = movie.height();

            // This only shrinks and never enlarges. For a 400x200 movie with 200x300 limits,
            // scaleX=2 and scaleY=1, so scale=0.5 and the measured size is 200x100. An UNSPECIFIED
            // axis adds no limit, and EXACTLY is treated as a limit too, so the measured size is
            // always the scaled movie size.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maxWidth) {
                    scaleX = (float) movieWidth / (float) maxWidth;
                }
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maxHeight) {
                    scaleY = (float) movieHeight / (float) maxHeight;
                }
            }


            scale = 1f / Math.max(scaleX, scaleY);
            width = (int) (movieWidth * scale);
            height = (int) (movieHeight * scale);
            setMeasuredDimension(width, height);

        } else {
            // With no movie decoded, the view falls back to its suggested minimum size.
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off clears visible, which ends the frame loop until the screen comes
        // back on.
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    /**
     * requestLayout makes onMeasure recompute scale and size for the new movie. startTime is kept,
     * so the new movie starts at the old clock's position modulo its own duration.
     */
    public void setGifSource(int gifSrc) {
        gifResource = gifSrc;
        movie = Movie.decodeStream(getResources().openRawResource(gifResource));
        requestLayout();
    }

    /**
     * The stream is not closed here.
     */
    public void setGifSource(InputStream inputStream) {
        movie = Movie.decodeStream(inputStream);
        requestLayout();
    }

    /**
     * If decoding yields null, onDraw draws nothing and onMeasure falls back to the minimum size.
     */
    public void setGifSource(String filePath) {
        movie = Movie.decodeFile(filePath);
        requestLayout();
    }
}
