/*
 * Checks ImageManager's caches in three tests. The first downloads one image, then gets it from
 * memory, then from disk after a restart. The second uses a cache path that cannot become a
 * folder, and the third has two views ask while one fetch runs. Each test starts the stub servers
 * and calls release, then init, so no earlier test's memory cache carries over. The displayer
 * passes bitmaps through unchanged, records each url it shows and turns any reported error into a
 * failure.
 */
package com.mitenor.adslib.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mitenor.adslib.AdsHost;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.pribelor.elrerix.avatar.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    private static final String URL = "http://api.adnetwork.example/ads/banner_2.png";

    /**
     * Gets one entry per showOn call, so three displays of one url give three entries.
     */
    private final List<String> shown = new ArrayList<>();
    private final ImageDisplayer displayer = new ImageDisplayer() {
        @Override
        public Bitmap cacheBitmap(String url, Bitmap bitmap) {
            return bitmap;
        }

        @Override
        public void showOn(String url, ImageView imageView, Bitmap bitmap) {
            shown.add(url);
        }

        @Override
        public void report(String url, int resultCode, String errorString) {
            // Any load error fails the test with its message.
            throw new AssertionError(errorString);
        }
    };

    @Test
    public void imageIsDownloadedOnceThenComesFromMemoryAndDisk() throws Exception {
        StubServers.start();
        final Application app = RuntimeEnvironment.getApplication();
        // as AdsSdk.init sets it up, from a clean start
        ImageManager.release();
        // With a null folder the disk cache lands in the app cache dir's images folder, which is
        // where the test looks for it below.
        ImageManager.init(app, null, 4 * 1024 * 1024);
        // Counts the server log lines so far, so later counts see only this test's requests.
        final int mark = AdsHost.lines().size();

        final ImageView first = new ImageView(app);
        ImageManager.display(URL, first, displayer);
        TestHost.await(() -> first.getDrawable() != null && shown.size() == 1);
        assertEquals(1, AdsHost.since(mark, "GET /ads/banner_2.png").size());
        // written to the disk cache by the download's worker
        final File dir = new File(app.getCacheDir(), "images");
        // A non-empty journal and more than one entry mean the image file sits beside the journal.
        TestHost.await(() -> new File(dir, "journal").length() > 0 && dir.list().length > 1);

        ImageView second = new ImageView(app);
        ImageManager.display(URL, second, displayer);
        // Checked right after display with no waiting, so the drawable must already be set when
        // display returns.
        assertNotNull("from memory, at once", second.getDrawable());

        // a new start: the memory is empty, the disk still holds it
        ImageManager.release();
        ImageManager.init(app, null, 4 * 1024 * 1024);
        ImageView third = new ImageView(app);
        ImageManager.display(URL, third, displayer);
        assertNotNull("from disk, at once", third.getDrawable());
        assertEquals(3, shown.size());
        // Gives any stray request time to reach the log before the count; everything this test did
        // must still add up to one GET.
        Thread.sleep(200);
        assertTrue(AdsHost.since(mark, "GET /ads/").size() == 1);
    }

    /** A disk cache that could not be opened (its folder can't be made): the download's worker saves nothing and does not fail. */
    @Test
    public void showsImagesWithoutADiskCache() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // A plain file sits where the cache folder would go, so the folder cannot be made there.
        File notAFolder = new File(app.getCacheDir(), "plain-file");
        assertTrue(notAFolder.createNewFile());
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from worker threads are collected here, so a crash while saving
        // shows up in the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ImageManager.release();
            ImageManager.init(app, notAFolder.getPath(), 4 * 1024 * 1024);
            final ImageView view = new ImageView(app);
            ImageManager.display(URL, view, displayer);
            TestHost.await(() -> view.getDrawable() != null);
            // The worker may still be saving after the image shows, so this waits for it to finish
            // or crash.
            Thread.sleep(300);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restores the handler and releases the manager so that later tests start as usual.
            Thread.setDefaultUncaughtExceptionHandler(before);
            ImageManager.release();
        }
    }

    /** Two views asking for one image while it is fetched, as the interstitial's two copies do. */
    @Test
    public void twoViewsAskingAtOnceBothGetTheImage() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        ImageManager.release();
        ImageManager.init(app, null, 4 * 1024 * 1024);
        final ImageView dialogCopy = new ImageView(app);
        final ImageView popupCopy = new ImageView(app);
        ImageManager.display(URL, dialogCopy, displayer);
        // Both calls come before the first fetch can finish, and the await needs each view to get
        // a drawable.
        ImageManager.display(URL, popupCopy, displayer);
        TestHost.await(() -> dialogCopy.getDrawable() != null && popupCopy.getDrawable() != null);
    }
}
