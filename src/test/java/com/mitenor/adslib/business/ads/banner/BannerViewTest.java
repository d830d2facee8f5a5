/*
 * Runs the banner as the app builds it, from a plain activity whose content is an empty
 * FrameLayout, against the local ad server. loadAd creates the view with a 30 s refresh and a 6000
 * ms rotation. Its listener puts the view into the layout when onLeftApplication fires, and
 * onError collects errors. The tests mark the server log first and then drive time with the main
 * looper. They check the request and impression, the page flips, the refresh, that a stopped
 * banner sends nothing more, that a refresh destroys the HTML page it replaces, and that a click
 * opens the in-app browser.
 */
package com.mitenor.adslib.business.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.business.AdsSdk;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.business.widget.AutoViewFlipper;
import com.mitenor.adslib.business.widget.PageIndicator;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner as VideoPlayActivity.loadAd shows it (same constructor, calls and listener), in a
 * plain Activity, against the ad server stand-in (sid 1055: three image ads).
 */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    private Activity activity;
    private FrameLayout bannerLayout;
    private BannerView adView;
    /**
     * Filled by onError; the main test asserts it is empty after the refresh.
     */
    private final List<AdError> errors = new ArrayList<>();

    /**
     * Servers, Wi-Fi and SDK init must all be in place before the activity and before any banner
     * request goes out.
     */
    @Before
    public void setUp() {
        StubServers.start();
        AdsHost.connectWifi();
        AdsSdk.init(RuntimeEnvironment.getApplication(), "aid-test", "460001234567890");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bannerLayout = new FrameLayout(activity);
        activity.setContentView(bannerLayout);
    }

    /** VideoPlayActivity.loadAd. */
    private void loadAd() {
        // Same size as the app: full width, height from content.
        adView = new BannerView(activity, "1055", new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setRefresh(30);
        adView.setInterval(6000);
        adView.setADListener(new BannerAdListenerAdapter() {
            @Override
            public void onError(AdError adError) {
                errors.add(adError);
            }

            @Override
            public void onOpened() {
            }

            // The banner enters bannerLayout only through this callback, so the check that adView
            // is child 0 also shows that the callback ran.
            @Override
            public void onLeftApplication() {
                super.onLeftApplication();
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.removeAllViews();
                bannerLayout.addView(adView);
            }
        });
        adView.start();
    }

    /** The banner shows with its three ads' images loaded; returns its flipper. */
    private AutoViewFlipper awaitShown() throws Exception {
        // Polls until one flipper holds three children that all have a drawable, that is until the
        // three images are fetched and decoded.
        TestHost.await(() -> {
            AutoViewFlipper flipper = TestHost.find(bannerLayout, AutoViewFlipper.class);
            if (flipper == null || flipper.getChildCount() != 3) {
                return false;
            }
            for (int i = 0; i < 3; i++) {
                if (((ImageView) flipper.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        // Found again because the polling lambda can only return a boolean.
        return TestHost.find(bannerLayout, AutoViewFlipper.class);
    }

    @Test
    public void loadsShowsRotatesRefreshesAndReportsItsImpression() throws Exception {
        // Log size before loading, so the showad and impression lines counted below belong to this
        // banner.
        final int mark = AdsHost.lines().size();
        loadAd();

        AutoViewFlipper flipper = awaitShown();
        assertEquals(adView, bannerLayout.getChildAt(0));
        String request = AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").get(0);
        assertTrue(request, request.contains("sid=1055") && request.contains("adtype=1") && request.contains("aid=aid-test"));
        TestHost.await(() -> AdsHost.since(mark, "GET /track/impression").size() == 1);
        assertTrue(AdsHost.since(mark, "GET /track/impression").get(0).startsWith("GET /track/impression?ad=1&t="));

        // rotates every 6 s, and the page indicator follows
        PageIndicator indicator = TestHost.find(bannerLayout, PageIndicator.class);
        assertNotNull(indicator);
        assertEquals(0, flipper.getDisplayedChild());
        // 5900 ms is short of the 6000 ms interval, so page 0 still shows; 200 ms more (6100 ms)
        // must have flipped to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, flipper.getDisplayedChild());

        // refreshes after 30 s: a new request, a new banner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        TestHost.await(() -> AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size() == 2);
        // A new flipper instance shows that the view was rebuilt from the second response rather
        // than the old one being kept.
        TestHost.await(() -> TestHost.find(bannerLayout, AutoViewFlipper.class) != flipper);
        awaitShown();
        assertTrue(errors.toString(), errors.isEmpty());

        // Removed as well as stopped; 60 s of looper time would cover two more refresh periods.
        adView.stop();
        bannerLayout.removeView(adView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The sleep gives a request on another thread real time to reach the log before the count
        // is read.
        Thread.sleep(300);
        assertEquals("no refresh once stopped", 2, AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size());
    }

    /** Stopped while its request is out (the result screen left at once): no banner comes, no refresh. */
    @Test
    public void staysClosedWhenStoppedWhileLoading() throws Exception {
        final int mark = AdsHost.lines().size();
        loadAd();
        // Stopped at once, while the request is still out; the request is still expected to reach
        // the server.
        adView.stop();
        TestHost.await(() -> AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size() == 1);
        // Gives the response time to arrive, and the looper idle then runs anything it posted plus
        // any refresh due within 60 s.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        // Neither a banner nor a second request may appear once stopped.
        assertEquals(0, bannerLayout.getChildCount());
        assertEquals(1, AdsHost.since(mark, "POST https://api.adnetwork.example/v2/showad").size());
    }

    /** The single HTML banner (sid 2001) refreshed after 30 s: the page it replaces is released. */
    @Test
    public void refreshReleasesTheReplacedPage() throws Exception {
        // Added to the layout directly and with no listener, since only the WebView it holds
        // matters here.
        final BannerView banner = new BannerView(activity, "2001", new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerLayout.addView(banner);
        banner.start();
        TestHost.await(() -> TestHost.find(banner, WebView.class) != null);
        final WebView first = TestHost.find(banner, WebView.class);
        // Exactly one refresh period; the new WebView must differ from the first, and the first
        // must be destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestHost.await(() -> TestHost.find(banner, WebView.class) != null && TestHost.find(banner, WebView.class) != first);
        assertTrue(shadowOf(first).wasDestroyCalled());
        banner.stop();
    }

    @Test
    public void clickOpensTheAdPageInSelfBrowser() throws Exception {
        loadAd();
        AutoViewFlipper flipper = awaitShown();
        // Marked after the banner is shown, so only the click's tracker request is counted.
        final int mark = AdsHost.lines().size();

        long now = SystemClock.uptimeMillis();
        // Down then up 50 ms apart at (40, 20) form a tap; the page URL is expected to carry that
        // point as dx and dy.
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 20, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 20, 0));

        // Pops the intent, so it is read once here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfBrowser.class.getName(), started.getComponent().getClassName());
        assertEquals("http://api.adnetwork.example/ads/page_1.html?dx=40&dy=20", started.getStringExtra("key_real_url"));
        TestHost.await(() -> AdsHost.since(mark, "GET /track/click").size() == 1);
        // The tracker is expected with ux and uy as -999, not with the tap point that the page URL
        // got.
        assertEquals("GET /track/click?ad=1&ux=-999&uy=-999", AdsHost.since(mark, "GET /track/click").get(0));

        // The browser built from that intent must load the same URL it was given in key_real_url.
        SelfBrowser browser = Robolectric.buildActivity(SelfBrowser.class, started).setup().get();
        View webView = TestHost.find(browser.findViewById(android.R.id.content), android.webkit.WebView.class);
        assertEquals("http://api.adnetwork.example/ads/page_1.html?dx=40&dy=20",
                shadowOf((android.webkit.WebView) webView).getLastLoadedUrl());
        adView.stop();
    }
}
