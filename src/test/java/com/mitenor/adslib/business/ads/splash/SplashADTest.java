/*
 * Shows a SplashAD for slot 1060 in a FrameLayout set as the activity's content and checks its
 * countdown, its skip button and the run-out, plus the error for the unknown slot 9999. Each
 * listener method appends its own fixed string, so the expected lists are written in those strings
 * and not in method names. onClose logs "added", onClick "skip", onError "end", onShow "dismissed"
 * and onLoaded the error code.
 */
package com.mitenor.adslib.business.ads.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.callback.AdEventListener;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashADTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;

    private final AdEventListener listener = new AdEventListener() {
        public void onLoaded(AdError error) {
            events.add("error " + error.getCode());
        }

        public void onClose() {
            events.add("added");
        }

        public void onSkip() {
            events.add("clicked");
        }

        public void onShow() {
            events.add("dismissed");
        }

        public void onClick(View view) {
            events.add("skip");
        }

        public void onCountdown(long millisUntilFinished) {
            // Logs whole seconds left, so 4999 ms logs "tick 4".
            events.add("tick " + millisUntilFinished / 1000);
        }

        public void onError() {
            events.add("end");
        }
    };

    @Before
    public void setUp() {
        activity = AdTests.start();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void loadsCountsDownAndCanBeSkipped() throws Exception {
        SplashAD splash = new SplashAD(activity, "1060", container, listener, 2);
        // The image is shown, then the 5 s countdown runs on the corner skip button.
        TestHost.await(() -> events.size() == 2);
        assertEquals("added", events.get(0));
        assertEquals(1, container.getChildCount());
        // Moves the main looper's clock on one second so that exactly one more tick falls due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A second later the count is one less, on the button as well.
        int first = Integer.parseInt(events.get(1).substring(5));
        assertEquals("tick " + (first - 1), events.get(2));
        TextView skip = AdTests.withText(container, "跳过 " + (first - 1) + "S");

        skip.performClick();
        // Ten seconds is past the whole countdown, so an "end" would have been logged if the skip
        // had not stopped it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("skip", events.get(events.size() - 1));
        assertFalse(events.contains("end"));
        splash.destroy();
    }

    @Test
    public void endsWhenTheCountdownRunsOut() throws Exception {
        new SplashAD(activity, "1060", container, listener, 1);
        TestHost.await(() -> events.size() == 2);
        // Six seconds outruns the five-second countdown, so the list must end with onError's "end"
        // and then onShow's "dismissed".
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("end", "dismissed"), events.subList(events.size() - 2, events.size()));
        assertFalse(events.contains("skip"));
    }

    @Test
    public void reportsNoAd() throws Exception {
        new SplashAD(activity, "9999", container, listener, 2);
        TestHost.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error 5004"), events);
        // Nothing is added to the container when no ad comes.
        assertEquals(0, container.getChildCount());
    }
}
