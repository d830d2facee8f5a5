package com.pribelor.elrerix.avatar;

import android.os.Looper;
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
 * main looper runs, and the texts that a view tree shows.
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
