package com.pribelor.elrerix.avatar;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share about their host, Robolectric: waiting for other threads' work while the
 * main looper runs, a finger's touches through the window, and the texts that a view tree shows.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper's due work until the condition holds, 10 s at most; its clock stays. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(10000, 0, condition);
    }

    /**
     * Runs the main looper until the condition holds, timeoutMillis at most. Each round moves the
     * looper's clock on by stepMillis and runs the delayed work that comes due (0: the clock stays,
     * as tests that time the looper themselves need), then lets the other threads work for 20 ms.
     */
    public static void await(long timeoutMillis, long stepMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(20);
        }
    }

    /**
     * A finger's tap on the middle of the view, dispatched through its window to what is on top
     * there, after the main looper's layout; the looper then runs the tap's work (300 ms).
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = middle(view);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The middle of the view in its window. */
    public static int[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** One finger event at a point of the view's window, dispatched through the window. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the tree's visible text views, in order; a hidden group's are left out. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
