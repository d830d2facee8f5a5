/*
 * Loads three express ads for slot 1057, then checks each rendered layout, one click and the
 * closing of all three. onAdLoaded fills loaded, and the other recording callbacks log each event
 * with the ad view's position in loaded, so "exposed 1" names the second ad and a view not in
 * loaded would print -1. The error, render and image callbacks record nothing, so a failed load
 * shows up only as a wrong count.
 */
package com.mitenor.adslib.business.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.nativead.contract.AdListener;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeExpressAdTest {

    /**
     * Filled in the order the ads arrive, which is the order the indices in events refer to.
     */
    private final List<NativeExpressAdView> loaded = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded(List<NativeExpressAdView> adViews) {
            loaded.addAll(adViews);
        }

        @Override
        public void onAdError(AdError error) {
        }

        @Override
        public void onAdClicked(NativeExpressAdView adView) {
            events.add("clicked " + loaded.indexOf(adView));
        }

        @Override
        public void onAdExposed(NativeExpressAdView adView) {
            events.add("exposed " + loaded.indexOf(adView));
        }

        @Override
        public void onAdClosed(NativeExpressAdView adView) {
            events.add("closed " + loaded.indexOf(adView));
        }

        @Override
        public void onRenderSuccess(NativeExpressAdView adView) {
        }

        @Override
        public void onImageLoaded(NativeExpressAdView adView) {
        }
    };

    /** The layout a rendered ad view holds: its renderer's container, then the content. */
    private static LinearLayout content(NativeExpressAdView adView) {
        // Either cast throws ClassCastException if the renderer's tree changes shape, and the test
        // fails at that point.
        return (LinearLayout) ((ViewGroup) adView.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void loadsAdsAndRendersEachLayout() {
        Activity activity = AdTests.start();
        NativeExpressAd ad = new NativeExpressAd(activity, "1057", listener);
        ad.loadAds(3);
        // Checked right after loadAds with no waiting, so the ads must arrive before loadAds
        // returns.
        assertEquals(3, loaded.size());

        // destroy() on the ad view is what renders it (AdViewDelegate hands it to the renderer's show).
        for (NativeExpressAdView adView : loaded) {
            adView.destroy();
        }
        assertEquals(Arrays.asList("exposed 0", "exposed 1", "exposed 2"), events);

        // 1: image left, title right.
        LinearLayout single = content(loaded.get(0));
        assertEquals(LinearLayout.HORIZONTAL, single.getOrientation());
        assertTrue(single.getChildAt(0) instanceof ImageView);
        assertEquals(Arrays.asList("一title一图"), TestHost.texts(single));
        // 2: text top, big image below.
        LinearLayout big = content(loaded.get(1));
        assertEquals(LinearLayout.VERTICAL, big.getOrientation());
        assertEquals(Arrays.asList("大图"), TestHost.texts(big));
        assertTrue(big.getChildAt(1) instanceof ImageView);
        // 3: title and a row of three images.
        LinearLayout multi = content(loaded.get(2));
        assertEquals(Arrays.asList("一title多图"), TestHost.texts(multi));
        // Child 1 of the content is the image row, and three children means three images.
        assertEquals(3, ((ViewGroup) multi.getChildAt(1)).getChildCount());

        // Clicks the renderer's container; its event lands at index 3, after the three exposures.
        loaded.get(1).getChildAt(0).performClick();
        assertEquals("clicked 1", events.get(3));

        ad.destroy();
        // Indices 4 to 6 follow the click, with one close per ad in load order.
        assertEquals(Arrays.asList("closed 0", "closed 1", "closed 2"), events.subList(4, 7));
        for (NativeExpressAdView adView : loaded) {
            ViewGroup container = (ViewGroup) adView.getChildAt(0);
            // Each container is hidden and emptied but stays in its ad view.
            assertEquals(View.GONE, container.getVisibility());
            assertEquals(0, container.getChildCount());
        }
    }
}
