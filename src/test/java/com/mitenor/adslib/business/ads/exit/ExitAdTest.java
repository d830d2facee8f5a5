/*
 * Shows the exit ad dialog (sid 1059) before each test and then works its buttons. The setup loads
 * and shows the ad, idles the main looper so the dialog appears, and records each listener
 * callback under its own label. The tests check the dialog's texts and the order of callbacks, and
 * that confirming with the app chosen closes the dialog and starts an install intent. They also
 * check that the dialog shows again and draws after a choice, and that confirming with no app
 * chosen shows a toast and keeps the dialog open. A plain Application is used rather than the
 * app's own.
 */
package com.mitenor.adslib.business.ads.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.mitenor.adslib.business.ads.AdTests;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.listener.AdEventListener;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExitAdTest {

    /**
     * Labels in call order; the first test asserts the exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Dialog dialog;
    private ExitAd ad;

    @Before
    public void showDialog() {
        Activity activity = AdTests.start();
        ad = new ExitAd(activity, "1059");
        ad.setListener(new AdEventListener() {
            public void onAdLoaded() {
                events.add("loaded");
            }

            public void onAdFailed(AdError error) {
                events.add("failed " + error.getCode());
            }

            public void onAdClicked() {
                events.add("shown");
            }

            public void onAdExposed() {
            }

            public void onAdLeftApp() {
                events.add("dismissed");
            }

            public void onAdClosed() {
                events.add("built");
            }
        });
        // show follows loadAd at once; the dialog only appears after the looper idle below.
        ad.loadAd();
        ad.show();
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void showsItsAppsAndDownloadsTheChosenOnes() throws Exception {
        View root = dialog.getWindow().getDecorView();
        // The texts in tree order, so moving a view or changing a label breaks this check.
        assertEquals(Arrays.asList("确定退出吗？", "猜您喜欢", "取消", "确定"), TestHost.texts(root));
        assertEquals(Arrays.asList("loaded", "built", "shown"), events);

        // FileProvider keeps the roots it first found in a static cache: on a device the files
        // folder stays, in this host each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // 确定 closes the dialog at once, while the download goes on in the background.
        AdTests.withText(root, "确定").performClick();
        assertFalse(dialog.isShowing());
        // The app is fetched from its server and handed to the installer.
        Application app = RuntimeEnvironment.getApplication();
        // peek does not consume the intent, so the get below still returns it.
        TestHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The intent's type must be the package archive MIME type, as an installer expects.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** 确定 with the app chosen, and the exit ad once more (the app stays open): its check marks draw. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsAgainAfterAChoice() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AdTests.withText(dialog.getWindow().getDecorView(), "确定").performClick();
        // Waits for the install intent, so the first choice has been fully handled before the ad
        // is loaded again.
        TestHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ad.loadAd();
        ad.show();
        ShadowLooper.idleMainLooper();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog's whole tree is drawn into a bitmap of its own size; the test passes when
        // drawing completes without throwing.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void startsNothingWhenNoAppIsChosen() {
        View root = dialog.getWindow().getDecorView();
        // The row of apps: one item, selected at first; a tap unselects it.
        ViewGroup apps = (ViewGroup) ((ViewGroup) AdTests.withText(root, "猜您喜欢").getParent()).getChildAt(2);
        apps.getChildAt(0).performClick();
        AdTests.withText(root, "确定").performClick();
        // Confirming with nothing chosen shows 必须选中一个 and keeps the dialog open.
        assertEquals("必须选中一个", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        AdTests.withText(root, "取消").performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        // Cancel starts nothing, so no intent is waiting once the looper has run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
