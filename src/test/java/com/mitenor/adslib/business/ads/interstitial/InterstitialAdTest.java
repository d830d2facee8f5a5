/*
 * Drives InterstitialAd against the ad server the tests start through AdTests.start, and records
 * each listener callback as a short string in events so a whole run can be checked as one ordered
 * list. The first test loads slot 1056 and shows it as a dialog, then clicks and destroys it, then
 * shows and dismisses the popup. The second checks that a reload made while the popup shows adds
 * no events. The last two check that slots 1061 and 1062 fail with error code 2002.
 */
package com.mitenor.adslib.business.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.interstitial.InterstitialAd.InterstitialAdListener;
import com.mitenor.adslib.business.browser.SelfBrowser;
import com.mitenor.adslib.business.widget.RoundImageView;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialAdTest {

    /**
     * Shared by the listener and the assertions, which index it by position: in the first test 0
     * is loaded, 1 ready, 2 shown and 3 clicked.
     */
    private final List<String> events = new ArrayList<>();

    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onAdFailed(AdError error) {
            events.add("failed " + error.getCode());
        }

        public void onAdLoaded() {
            events.add("loaded");
        }

        public void onAdReady() {
            events.add("ready");
        }

        public void onAdShown() {
            events.add("shown");
        }

        public void onAdDismissed() {
            events.add("dismissed");
        }

        public void onAdClicked() {
            events.add("clicked");
        }

        public void onAdDownload() {
            events.add("download");
        }
    };

    @Test
    public void loadsFromTheAdServerAndShowsAsDialogAndAsPopup() throws Exception {
        Activity activity = AdTests.start();
        InterstitialAd ad = new InterstitialAd(activity, "1056");
        ad.setAdListener(listener);
        ad.reload();
        // Waits until some event follows "loaded", so either a ready or a failure ends the wait,
        // and the next assertion tells them apart.
        TestHost.await(() -> !events.isEmpty() && !events.get(events.size() - 1).equals("loaded"));
        assertEquals(Arrays.asList("loaded", "ready"), events);

        ad.show();
        // Runs the posted work that puts the dialog on screen before the test looks the dialog up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The one ad is a rounded image; a tap on it is the ad's click, which opens its page.
        RoundImageView image = TestHost.find(dialog.getWindow().getDecorView(), RoundImageView.class);
        image.performClick();
        assertEquals("clicked", events.get(3));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfBrowser.class.getName(), page.getComponent().getClassName());
        ad.destroy();
        // The dismissal from destroy runs on the main looper, so the looper must run before the
        // dialog is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        ad.showPopupAd();
        ad.dismissPopupAd();
        // Indices 2 to 6 are the dialog's shown, clicked and dismissed, then the popup's shown and
        // dismissed.
        assertEquals(Arrays.asList("shown", "clicked", "dismissed", "shown", "dismissed"), events.subList(2, 7));
    }

    /** A reload while the popup shows waits, as it does while the dialog shows: the popup still closes. */
    @Test
    public void reloadWaitsWhileThePopupShows() throws Exception {
        InterstitialAd ad = new InterstitialAd(AdTests.start(), "1056");
        ad.setAdListener(listener);
        ad.reload();
        TestHost.await(() -> events.contains("ready"));
        ad.showPopupAd();
        ad.reload();
        // Gives the reload's network work time to come back; any loaded or ready it produced would
        // appear once the looper runs, and the expected list below allows none.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        ad.dismissPopupAd();
        assertEquals(Arrays.asList("loaded", "ready", "shown", "dismissed"), events);
    }

    @Test
    public void givesUpOnAdsOfNoInterstitialSize() throws Exception {
        InterstitialAd ad = new InterstitialAd(AdTests.start(), "1061");
        ad.setAdListener(listener);
        ad.reload();
        TestHost.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed 2002"), events);
    }

    @Test
    public void givesUpOnAdsOfNoSizeAndNoImage() throws Exception {
        InterstitialAd ad = new InterstitialAd(AdTests.start(), "1062");
        ad.setAdListener(listener);
        ad.reload();
        TestHost.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed 2002"), events);
    }
}
