/*
 * Shows a PendantAd for slot 1058 in its pendant and corner styles and checks that bad arguments
 * are refused. setUp builds a fresh ad for each test. Its listener logs each callback to events
 * and keeps the view passed to onAdInteract in shown, which the tests then inspect, click and
 * check after hiding.
 */
package com.mitenor.adslib.business.ads.pendant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.ads.pendant.view.SplashInteractListener;
import com.mitenor.adslib.business.widget.GifMovieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PendantAdTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Stays null until onAdInteract runs, which is how the refusal test sees that nothing was
     * shown.
     */
    private ViewGroup shown;
    private PendantAd ad;

    @Before
    public void setUp() {
        Activity activity = AdTests.start();
        ad = new PendantAd(activity, "1058");
        // onLeftApplication records nothing, so leaving the app changes none of the expected
        // lists.
        ad.setListener(new SplashInteractListener() {
            public void onAdInteract(int action, View clickView) {
                events.add("view " + action);
                shown = (ViewGroup) clickView;
            }

            public void onExposure() {
                events.add("shown");
            }

            public void onClicked() {
                events.add("clicked");
            }

            public void onLeftApplication() {
            }

            public void onClosed() {
                events.add("closed");
            }

            public void onOpened() {
                events.add("start");
            }

            public void onError(AdError adError) {
                events.add("error " + adError.getCode());
            }
        });
    }

    @Test
    public void showsTheGifAndHides() {
        ad.show(PendantAd.Type.PENDANT, new Point(300, 200));
        // The pendant style reports action 100; the corner style reports 101 below.
        assertEquals(Arrays.asList("start", "view 100", "shown"), events);
        assertEquals(View.VISIBLE, shown.getVisibility());
        GifMovieView gif = (GifMovieView) shown.getChildAt(0);
        // The Point's two values become the gif's width and height, 300 by 200.
        assertEquals(300, gif.getLayoutParams().width);
        assertEquals(200, gif.getLayoutParams().height);

        shown.performClick();
        ad.hide();
        // Indices 3 and 4 come after start, view 100 and shown.
        assertEquals(Arrays.asList("clicked", "closed"), events.subList(3, 5));
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(0, shown.getChildCount());
    }

    @Test
    public void cornerClosesThroughItsCloseButton() {
        ad.show(PendantAd.Type.CORNER, new Point(300, 200));
        // The gif, then the image, the close button and the ad tag on top of it.
        assertEquals(4, shown.getChildCount());
        // Child 2 is the close button, and its click alone closes the ad and hides the view.
        shown.getChildAt(2).performClick();
        assertEquals(Arrays.asList("start", "view 101", "shown", "closed"), events);
        assertEquals(View.GONE, shown.getVisibility());
    }

    @Test
    public void refusesAnUnknownTypeOrNoSize() {
        ad.show(7, new Point(300, 200));
        ad.show(PendantAd.Type.FLOW, null);
        // Type 7 is no known type, and FLOW comes with no size; each gives error 4001, while start
        // is logged only once before them.
        assertEquals(Arrays.asList("start", "error 4001", "error 4001"), events);
        assertTrue(shown == null);
    }
}
