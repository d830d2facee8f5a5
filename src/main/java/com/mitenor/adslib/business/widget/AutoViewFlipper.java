/*
 * A ViewFlipper that moves to its next child on a repeating timer and also lets the user swipe
 * between children. The view is its own touch listener: onTouch records whether a finger is down
 * and passes every event to a GestureDetector, whose listener turns long horizontal flings into
 * next or previous flips and turns taps into item-click callbacks. The timer is the flipper
 * itself, posted as a Runnable on a Handler. run() skips the flip while a finger is down but
 * always reposts itself. After each timer or swipe flip, the flip listeners receive the index that
 * is now displayed.
 */
package com.mitenor.adslib.business.widget;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoViewFlipper extends ViewFlipper implements View.OnTouchListener, Runnable {

    /**
     * Holds the flipper only through a weak reference; once it has been collected, fling and tap
     * callbacks return false and do nothing.
     */
    private static class FlipGestureListener extends GestureDetector.SimpleOnGestureListener {
        private WeakReference<AutoViewFlipper> flipperRef;

        public FlipGestureListener(AutoViewFlipper flipper) {
            this.flipperRef = new WeakReference<>(flipper);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes onTouch consume ACTION_DOWN, so the later move and up
            // events of the gesture still reach this view and the detector can recognise flings
            // and taps.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AutoViewFlipper flipper = flipperRef.get();
            if (flipper == null) {
                return false;
            }
            // Only horizontal distance counts, and velocity is ignored. Going from x=400 to x=250
            // (150 px leftwards) flips to next; going from 250 to 400 flips to previous. Moves of
            // 100 px or less, and vertical moves, flip nothing but are still consumed.
            if (e1.getX() - e2.getX() > 100) {
                flipper.flipToNext();
                if (flipper.flipListeners != null) {
                    for (FlipListener l : flipper.flipListeners) {
                        if (l != null) {
                            // showNext has already run, so each listener receives the index of the
                            // child that has just come into view.
                            l.onFlipNext(flipper, flipper.getDisplayedChild());
                        }
                    }
                }
            } else if (e2.getX() - e1.getX() > 100) {
                flipper.flipToPrevious();
                if (flipper.flipListeners != null) {
                    for (FlipListener l : flipper.flipListeners) {
                        if (l != null) {
                            l.onFlipPrevious(flipper, flipper.getDisplayedChild());
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            AutoViewFlipper flipper = flipperRef.get();
            if (flipper == null) {
                return false;
            }
            boolean flag = true;
            // The list is created in initialize, so this branch is taken even when it is empty,
            // and the tap is then consumed with no callback. Each non-null listener receives the
            // current child view and its index.
            if (flipper.itemClickListeners != null) {
                for (OnItemClickListener l : flipper.itemClickListeners) {
                    if (l != null) {
                        int position = flipper.getDisplayedChild();
                        l.onItemClick(flipper.getCurrentView(), position, flipper);
                    }
                }
            } else {
                return super.onSingleTapUp(e);
            }
            return flag;
        }
    }

    /**
     * Set by onTouch while a finger is down or moving, and cleared on up or cancel; run() reads it
     * to skip an automatic flip.
     */
    private boolean touching;
    /**
     * Delay in milliseconds between automatic flips. It is read each time a run is posted, so a
     * new value applies from the next post onward.
     */
    private int interval = 5 * 1000;

    private GestureDetector gestureDetector;
    private FlipGestureListener gestureListener;

    private List<OnItemClickListener> itemClickListeners;
    private List<FlipListener> flipListeners;
    private Handler handler;

    private Animation leftInAnimation;
    private Animation leftOutAnimation;
    private Animation rightInAnimation;
    private Animation rightOutAnimation;

    public AutoViewFlipper(Context context) {
        super(context);
        initialize();
    }

    /**
     * The listener lists must exist before any add call. The Handler is bound to the looper of the
     * thread that builds the view. Registering this view as its own touch listener is what feeds
     * the gesture detector.
     */
    private void initialize() {
        itemClickListeners = new ArrayList<>();
        flipListeners = new ArrayList<>();
        rightInAnimation = getRightInAnimation();
        rightOutAnimation = getRightOutAnimation();
        leftInAnimation = getLeftInAnimation();
        leftOutAnimation = getLeftOutAnimation();
        handler = new Handler();
        gestureListener = new FlipGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        setOnTouchListener(this);
    }

    /**
     * Slides the incoming child in from one parent width to the left over 200 ms; it pairs with
     * the left-out animation for a previous flip, so content moves rightwards.
     */
    private Animation getLeftInAnimation() {
        TranslateAnimation leftIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

        leftIn.setDuration(200);
        return leftIn;
    }

    /**
     * The outgoing child moves from its place to one parent width to the right.
     */
    private Animation getLeftOutAnimation() {
        TranslateAnimation leftOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        leftOut.setDuration(200);
        return leftOut;
    }

    /**
     * The incoming child enters from one parent width to the right; it pairs with the right-out
     * animation for a next flip, so pages travel leftwards like a leftward swipe.
     */
    private Animation getRightInAnimation() {
        TranslateAnimation rightIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        rightIn.setDuration(200);
        return rightIn;
    }

    private Animation getRightOutAnimation() {
        TranslateAnimation rightOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        rightOut.setDuration(200);
        return rightOut;
    }

    private void setLeftInAnimation(Animation animation) {
        this.leftInAnimation = animation;
    }

    private void setLeftOutAnimation(Animation animation) {
        this.leftOutAnimation = animation;
    }

    private void setRightInAnimation(Animation animation) {
        this.rightInAnimation = animation;
    }

    private void setRightOutAnimation(Animation animation) {
        this.rightOutAnimation = animation;
    }

    /**
     * With no children nothing is scheduled. Removing any pending post first means repeated calls
     * leave a single timer instead of several stacked ones. The first flip happens one full
     * interval after the call.
     */
    public void startAutoFlipping() {
        if (this.getChildCount() == 0) {
            return;
        }
        stopAutoFlipping();
        handler.postDelayed(this, interval);
    }

    /**
     * Duplicates, as judged by equals, are ignored; listeners are notified in the order they were
     * added.
     */
    public void addOnItemClickListener(OnItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void addFlipListener(FlipListener listener) {
        if (!flipListeners.contains(listener)) {
            flipListeners.add(listener);
        }
    }

    public void stopAutoFlipping() {
        if (this.getChildCount() == 0) {
            return;
        }
        handler.removeCallbacks(this);
    }

    /**
     * ViewFlipper applies whatever in/out animations are set at the moment of the switch, so the
     * direction-specific pair must be set before showNext. showNext wraps from the last child back
     * to the first.
     */
    public void flipToNext() {
        this.setInAnimation(rightInAnimation);
        this.setOutAnimation(rightOutAnimation);
        this.showNext();
    }

    public void flipToPrevious() {
        this.setInAnimation(leftInAnimation);
        this.setOutAnimation(leftOutAnimation);
        this.showPrevious();
    }

    /**
     * Cancels the pending timer and drops every listener. A view that is attached again needs
     * startAutoFlipping called again and its listeners added again.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopAutoFlipping();
        super.onDetachedFromWindow();
        itemClickListeners.clear();
        flipListeners.clear();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer-index bits so that secondary-finger events match the POINTER
        // cases. A POINTER_UP clears touching even while another finger is still down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                //当手指按在控件上时，不自动进行翻页
                touching = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //当手指离开控件时，恢复自动翻页
                touching = false;
                break;
            default:
                break;
        }
        // The detector's result becomes this listener's result; because onDown returns true, the
        // whole gesture is consumed here.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * 当用户手指没有按着控件的时候，自动向左翻页
     */
    @Override
    public void run() {
        if (this.getChildCount() == 0) {
            return;
        }
        // While touching, this tick is skipped but the timer keeps running, so the next attempt
        // comes a full interval later.
        if (!touching) {
            flipToNext();
            if (flipListeners != null) {
                for (FlipListener l : flipListeners) {
                    if (l != null) {
                        l.onFlipNext(this, getDisplayedChild());
                    }
                }
            }
        }
        // Removing first keeps at most one pending run, even if startAutoFlipping has posted one
        // as well.
        handler.removeCallbacks(this);
        handler.postDelayed(this, interval);
    }

    /**
     * 设置当前页面停留时间
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }


    public interface OnItemClickListener {

        /**
         * position is the index of the child being displayed at the moment of the tap.
         */
        void onItemClick(View view, int position, AutoViewFlipper flipper);

    }

    public interface FlipListener {
        /**
         * position is the index displayed after the flip has finished switching children.
         */
        void onFlipNext(AutoViewFlipper flipper, int position);

        void onFlipPrevious(AutoViewFlipper flipper, int position);
    }
}
