/*
 * Runs the icon ad view (sid 1055) from the shared ad setup, recording each listener callback
 * under its own label. One test loads with a 10 s refresh, waits for the first ad, and runs the
 * looper 10 s to get a second load. It then destroys the view and expects the icon group emptied
 * and the last event to be "closed". Another destroys the view while its request is still out and
 * expects that request to go out but nothing else to happen. The last test shows that a refresh
 * below one is refused with error 4001 at load time.
 */
package com.mitenor.adslib.business.ads.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.icon.api.IconAdListener;
import com.mitenor.adslib.business.widget.ClickTrackingImageView;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IconAdViewTest {

    /**
     * Labels in call order; tests compare the whole list or its last entry.
     */
    private final List<String> events = new ArrayList<>();
    private IconAdView view;

    @Before
    public void setUp() {
        Activity activity = AdTests.start();
        view = new IconAdView(activity, "1055");
        view.setAdListener(new IconAdListener() {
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
                events.add("loaded");
            }

            public void onError(AdError adError) {
                events.add("error " + adError.getCode());
            }
        });
    }

    @Test
    public void loadsTheFirstAdAndRefreshes() throws Exception {
        view.setRefresh(10);
        view.load();
        // The ad arrives from a background request, so the first "shown" is polled for.
        TestHost.await(() -> events.contains("shown"));
        ViewGroup icon = (ViewGroup) view.getChildAt(0);
        assertTrue(icon.getChildAt(0) instanceof ClickTrackingImageView);
        assertEquals(Arrays.asList("Ad one"), TestHost.texts(icon));

        // After the refresh period the ad is asked for again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestHost.await(() -> events.size() == 4);
        assertEquals(Arrays.asList("loaded", "shown", "loaded", "shown"), events);
        // After the refresh the same icon group holds two children.
        assertEquals(2, icon.getChildCount());

        // destroy empties the group at once; 20 s more of looper time must end with "closed".
        view.destroy();
        assertEquals(0, icon.getChildCount());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("closed", events.get(events.size() - 1));
    }

    /** Destroyed while its request is out: no ad comes, and no refresh. */
    @Test
    public void staysClosedWhenDestroyedWhileLoading() throws Exception {
        final int mark = AdsHost.lines().size();
        view.setRefresh(10);
        view.load();
        // Destroyed before the response can come; the request itself still reaches the server.
        view.destroy();
        TestHost.await(() -> AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size() == 1);
        // Real time for the response to arrive, then 30 s of looper time for anything it posted
        // and for any refresh.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Thread.sleep(300);
        // Only the close from destroy may be recorded: no load, no exposure, no second request.
        assertEquals(Collections.singletonList("closed"), events);
        assertEquals(1, AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size());
    }

    @Test
    public void refusesARefreshBelowOne() {
        // A refresh of 0 is below one, so load reports error 4001 right away, without any looper
        // run.
        view.setRefresh(0);
        view.load();
        assertEquals(Collections.singletonList("error 4001"), events);
    }
}
