/*
 * Drives the main screen's camera button with real touch events and checks which screen opens next
 * and with which file. A press and release gives a JPEG, a long press fed with preview frames
 * gives a non-empty .mp4, and a cancelled press still lets the next tap take a photo. Each test
 * first calls start, which builds HomeActivity with one front-facing camera registered and hands
 * its preview view a surface. The window flag decides whether the surface-available callback
 * fires, which the video test needs so the camera opens. resultScreen then waits, drawing the
 * screen on each poll, and takes the next started activity.
 */
package com.pribelor.elrerix.avatar.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.elrerix.mengine.wrap.MaCamera;
import com.mitenor.adslib.AdsHost;
import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.TestHost;
import com.pribelor.elrerix.avatar.ui.play.VideoPlayActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's camera button: a tap takes a photo, a long press records a video, and each
 * opens the result screen with its file.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCaptureTest {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    private HomeActivity activity;

    /**
     * The camera info is registered before the activity is built, so the screen finds a front
     * camera with id 0. With window false the view holds a surface, but its listener never hears
     * of it.
     */
    private HomeActivity start(boolean window) {
        AdsHost.connectWifi();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The window hands the preview view its surface, as a phone's renderer does.
        TextureView view = activity.findViewById(R.id.textureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        if (window) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
        return activity;
    }

    /** Waits while the screen's frames are drawn, which drive the record button's ring. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Each poll first draws the whole decor view into an offscreen ARGB_8888 bitmap of the
        // window's size and only then checks the condition, so anything that moves only when drawn
        // keeps moving while the test waits.
        View root = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        TestHost.await(6000, 20, () -> {
            root.draw(screen);
            return condition.call();
        });
    }

    /** A finger on the camera button, through the window. */
    private static void touch(View view, int action) {
        // Both coordinates come from TestHost.middle, so DOWN, UP and CANCEL of one gesture all
        // land on the same point of the button.
        int[] at = TestHost.middle(view);
        TestHost.touch(view, action, at[0], at[1]);
    }

    private Camera camera() {
        // Reads the presenter's private mCamera wrapper, then the wrapper's own mCamera field. A
        // null at either step means no camera is open yet, and the video test waits until that
        // changes.
        MaCamera maCamera = ReflectionHelpers.getField(activity.getPresenter(), "mCamera");
        return maCamera == null ? null : ReflectionHelpers.<Camera>getField(maCamera, "mCamera");
    }

    private Intent resultScreen() throws Exception {
        // peekNextStartedActivity only looks, so polling leaves the intent in place;
        // getNextStartedActivity then takes it, and a later call would return the one after it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void tapSavesAJpegAndOpensTheResultScreenWithIt() throws Exception {
        start(false);
        View camera = activity.findViewById(R.id.camera_btn);
        touch(camera, MotionEvent.ACTION_DOWN);
        touch(camera, MotionEvent.ACTION_UP);
        Intent next = resultScreen();
        assertEquals(VideoPlayActivity.TYPE_IMAGE, next.getIntExtra(VideoPlayActivity.EXTRA_FILE_TYPE, 0));
        File photo = new File(next.getStringExtra(VideoPlayActivity.EXTRA_FILE_PATH));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so a positive outWidth proves the saved file
        // decodes as an image without allocating its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertTrue(bounds.outWidth > 0);
    }

    @Test
    public void longPressRecordsAndOpensTheResultScreenWithTheVideo() throws Exception {
        start(true);
        TestHost.await(() -> camera() != null);
        Camera device = camera();
        View button = activity.findViewById(R.id.camera_btn);
        touch(button, MotionEvent.ACTION_DOWN);
        // Idling the main looper for a full second after DOWN runs whatever the press posted in
        // that time before any frame arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 40; i++) {
            // A 1280×720 NV21 frame is 1280·720·3/2 = 1,382,400 bytes. Each of the 40 frames is
            // followed by a 25 ms advance of the looper and a 25 ms real sleep, which gives other
            // threads time to take it.
            shadowOf(device).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        touch(button, MotionEvent.ACTION_UP);
        Intent next = resultScreen();
        assertEquals(VideoPlayActivity.TYPE_VIDEO, next.getIntExtra(VideoPlayActivity.EXTRA_FILE_TYPE, 0));
        String path = next.getStringExtra(VideoPlayActivity.EXTRA_FILE_PATH);
        assertTrue(path.endsWith(".mp4"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void aCancelledTouchRecordsNothingAndTheNextTapTakesAPhoto() throws Exception {
        start(false);
        View camera = activity.findViewById(R.id.camera_btn);
        touch(camera, MotionEvent.ACTION_DOWN);
        // CANCEL ends the gesture without an UP. The following one-second idle runs anything the
        // press left posted, so the next DOWN and UP must still count as a tap.
        touch(camera, MotionEvent.ACTION_CANCEL);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(camera, MotionEvent.ACTION_DOWN);
        touch(camera, MotionEvent.ACTION_UP);
        assertEquals(VideoPlayActivity.TYPE_IMAGE, resultScreen().getIntExtra(VideoPlayActivity.EXTRA_FILE_TYPE, 0));
    }
}
