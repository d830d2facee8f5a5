/*
 * Turns raw touch events on a view into single-tap, double-tap and long-press callbacks. onTouch
 * tracks the gesture in tapState and schedules delayed messages on TapHandler, and a later event
 * can cancel or replace a message before it fires. A finished tap or double tap, an up after a
 * long press, and a cancel all end with MSG_RESET, which clears the state and calls onCancel, so
 * onCancel also follows each single and double tap.
 */
package com.pribelor.elrerix.avatar.util;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TapGestureListener implements View.OnTouchListener {

    private final static int STATE_IDLE = 0;
    private final static int STATE_DOUBLE_TAP = 1;
    private final static int STATE_LONG_PRESS = 2;
    private final static int STATE_SINGLE_TAP = 3;
    private int tapState = STATE_IDLE;
    /**
     * Time of the last handled event, moves included; a down within the double-tap timeout of it
     * counts as a second tap.
     */
    private long lastTouchTime;
    private boolean pending = false;
    private boolean dragging;

    private TapCallback callback;
    private TapHandler handler = new TapHandler();

    public void setCallback(TapCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the finger moved at most 10 pixels on each axis and stayed down at least timeout
     * ms.
     */
    private boolean isTap(float downX, float downY,
                          float upX, float upY, long firstDown, long timenow,
                          long timeout) {


        float offsetX = Math.abs(upX - downX);
        float offsetY = Math.abs(upY - downY);

        if (offsetX <= 10 && offsetY <= 10 &&
                timenow - firstDown >= timeout) {
            return true;
        } else
            return false;
    }

    public void attachTo(View view) {
        view.setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (handler == null) handler = new TapHandler();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        long timeNow = System.currentTimeMillis();
        // Events other than a down are handled only while a gesture is pending; true is returned
        // for every event, so the listener consumes all of them.
        if (event.getAction() == MotionEvent.ACTION_DOWN || pending) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Tap, release and tap again quickly: the first up scheduled a single tap in
                    // 200 ms and stamped lastTouchTime, so this down sets STATE_DOUBLE_TAP and
                    // posts no long press, and the next up replaces the single tap with a double
                    // tap.
                    if (timeNow -
                            lastTouchTime <
                            ViewConfiguration.getDoubleTapTimeout()) {
                        tapState = STATE_DOUBLE_TAP;
                    }
                    if (tapState == STATE_IDLE) {
                        handler.postLongPress();
                    }
                    pending = true;
                    break;
                case MotionEvent.ACTION_UP:
                    switch (tapState) {
                        case STATE_IDLE:
                            tapState = STATE_SINGLE_TAP;
                            handler.postSingleTap();
                            break;
                        case STATE_DOUBLE_TAP:
                            handler.postDoubleTap();
                            break;
                        // In long-press or single-tap state an up just resets the gesture.
                        default:
                            handler.postResetNow();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel before the long-press delay cancels the scheduled long press.
                    handler.removeMessages(TapHandler.MSG_LONG_PRESS);
                    handler.postResetNow();
                    break;
            }

            lastTouchTime = System.currentTimeMillis();

        }
        return true;
    }


    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that created the listener.
     */
    private class TapHandler extends Handler {

        private static final int MSG_RESET = 1;
        private static final int MSG_SINGLE_TAP = 2;
        private static final int MSG_DOUBLE_TAP = 3;
        private static final int MSG_LONG_PRESS = 4;
        private static final int DELAY_MS = 200;

        /**
         * Removing every pending message drops the single tap and any reset scheduled earlier, so
         * only the double tap fires.
         */
        public void postDoubleTap() {
            cancelPending();
            sendEmptyMessageDelayed(MSG_DOUBLE_TAP, DELAY_MS);
        }

        public void postReset() {
            cancelPending();
            sendEmptyMessageDelayed(MSG_RESET, DELAY_MS);
        }

        private void postResetNow() {
            sendEmptyMessage(MSG_RESET);
        }

        /**
         * The finger lifted before the long press fired, so it is removed; the 200 ms delay leaves
         * room for a second tap.
         */
        public void postSingleTap() {
            removeMessages(MSG_LONG_PRESS);
            sendEmptyMessageDelayed(MSG_SINGLE_TAP, DELAY_MS);
        }

        public void postLongPress() {
            // Fires after the long-press timeout plus the tap timeout unless an up or cancel
            // removes it first.
            sendEmptyMessageDelayed(MSG_LONG_PRESS, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout());
        }

        public void cancelPending() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET:
                    tapState = STATE_IDLE;
                    lastTouchTime = 0;
                    pending = false;
                    if (callback != null) {
                        callback.onCancel();
                    }
                    break;
                case MSG_SINGLE_TAP:
                    if (callback != null) {
                        callback.onSingleTap();
                    }
                    postResetNow();
                    break;
                case MSG_DOUBLE_TAP:
                    if (callback != null) {
                        callback.onDoubleTap();
                    }
                    postResetNow();
                    break;
                case MSG_LONG_PRESS:
                    // STATE_LONG_PRESS makes the following up reset the gesture instead of
                    // reporting a tap.
                    tapState = STATE_LONG_PRESS;
                    if (callback != null) {
                        callback.onLongPress();
                    }
                    break;
            }
        }
    }

    public interface TapCallback {
        void onSingleTap();

        void onDoubleTap();

        void onLongPress();

        void onCancel();
    }

}
