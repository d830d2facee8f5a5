/*
 * An ImageView that records where the latest touch went down and came up, both in screen (raw)
 * coordinates and in view-local coordinates, truncated to ints. onTouchEvent writes these into one
 * shared ClickLocation and then hands the event to ImageView, so normal click handling still runs.
 * Callers read the values through getClickLoc, for example inside a click listener.
 */
package com.mitenor.adslib.business.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ClickTrackingImageView extends ImageView {
    /**
     * Every field starts at -1, meaning no such event has been recorded yet. Each new down or up
     * overwrites its group of four, so after a second tap the values describe that tap.
     */
    public static class ClickLocation {
        public int downRawX = -1;
        public int downRawY = -1;
        public int upRawX = -1;
        public int upRawY = -1;
        public int downX = -1;
        public int downY = -1;
        public int upX = -1;
        public int upY = -1;
    }

    private ClickLocation clickLocation;

    public ClickTrackingImageView(Context context) {
        super(context);
        clickLocation = new ClickLocation();
    }

    /**
     * Returns the live object, not a snapshot, so later touches change the values a caller already
     * holds.
     */
    public ClickLocation getClickLoc() {
        return clickLocation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clickLocation.upRawX = (int) event.getRawX();
            clickLocation.upRawY = (int) event.getRawY();
            clickLocation.upX = (int) event.getX();
            clickLocation.upY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickLocation.downRawX = (int) event.getRawX();
            clickLocation.downRawY = (int) event.getRawY();
            clickLocation.downX = (int) event.getX();
            clickLocation.downY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }
}
