package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.TextureView;

import com.elrerix.mengine.wrap.MaCamera;
import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.ui.main.HomeActivity;
import com.prirara.basic.activity.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.pribelor.elrerix.avatar.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's presenter drives the camera and the engine: the camera opens on the screen's
 * window and previews into the presenter, the first frame creates the engine with the app's search
 * paths, effects load one after another as their loads are reported back, the panels' values and
 * the tilt reach the engine, and the camera switches between front and back. The engine's calls
 * are read from the native stand-in's trace.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedOESTexIdAsynImplTest {
    private static final int BACK = 0;
    private static final int FRONT = 1;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File trace;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private SharedOESTexIdAsynImpl presenter;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        trace = tmp.newFile("trace");
        System.setProperty("mkengine.trace", trace.getPath());
        await(20000, 0, () -> App.getInstance().isResourcesReady());
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        presenter = (SharedOESTexIdAsynImpl) activity.getPresenter();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(activity.getPackageName() + ".broadcast"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty("mkengine.trace");
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private List<String> trace() throws Exception {
        return Files.readAllLines(trace.toPath(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the engine thread has made the call. */
    private List<String> awaitTrace(String line) throws Exception {
        try {
            await(() -> trace().contains(line));
        } catch (AssertionError e) {
            throw new AssertionError(line + " not in " + trace());
        }
        return trace();
    }

    /** The screen's window appears; the camera opens once the renderer is bound to it. */
    private Camera openWindow() throws Exception {
        TextureView view = activity.findViewById(R.id.textureView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        return awaitCamera(null);
    }

    private Camera awaitCamera(Camera old) throws Exception {
        Camera[] camera = new Camera[1];
        await(() -> {
            MaCamera maCamera = ReflectionHelpers.getField(presenter, "mCamera");
            camera[0] = maCamera == null ? null : ReflectionHelpers.<Camera>getField(maCamera, "mCamera");
            return camera[0] != null && camera[0] != old && shadowOf(camera[0]).isPreviewing();
        });
        return camera[0];
    }

    private static byte[] frame() {
        return new byte[640 * 480 * 3 / 2];
    }

    @Test
    public void firstFrameCreatesTheEngineWithTheSearchPathsAndSwitchesCamera() throws Exception {
        Camera front = openWindow();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertFalse(trace().contains("createEngine"));

        byte[] data = frame();
        shadowOf(front).invokePreviewCallback(data);
        List<String> lines = awaitTrace("createShareTextureLogicWin2 scene_window 0 0 640 480 1 0");
        assertFalse(App.getInstance().getSearchPaths().isEmpty());
        for (String path : App.getInstance().getSearchPaths()) {
            assertTrue(lines.contains("addSearchPath " + path));
        }
        assertTrue(lines.contains("setCameraDsp scene_window 0 640 480 90"));
        // The frame's buffer goes back to the camera.
        List<byte[]> buffers = shadowOf(front).getAddedCallbackBuffers();
        assertSame(data, buffers.get(buffers.size() - 1));

        // The switch (its lens, HomeActivityTest): the old camera is released and the new one's
        // first frame sets the engine's camera to its angle, on the same engine.
        activity.findViewById(R.id.camera_switch_btn).performClick();
        Camera back = awaitCamera(front);
        assertTrue(shadowOf(front).isReleased());
        shadowOf(back).invokePreviewCallback(frame());
        awaitTrace("setCameraDsp scene_window 0 640 480 270");
        assertEquals(1, trace().stream().filter(l -> l.equals("createEngine")).count());
    }

    @Test
    public void effectsLoadInTurnAndValuesAndTiltReachTheEngine() throws Exception {
        File effect = new File(App.getInstance().getMagicDir(), "cat.bundle");
        effect.mkdirs();
        try (FileWriter w = new FileWriter(new File(effect, "config.json"))) {
            w.write("{\"intensity\":0.4}");
        }
        shadowOf(openWindow()).invokePreviewCallback(frame());
        awaitTrace("createShareTextureLogicWin2 scene_window 0 0 640 480 1 0");

        // Effects chosen in the panel: the second waits for the first one's load to be reported.
        BaseFragment panel = (BaseFragment) activity.getFragment(1);
        activity.dispatch(panel, 8, "cat.bundle", -2);
        activity.dispatch(panel, 8, "missing.bundle", -8);
        List<String> lines = awaitTrace("updateEffect scene_window missing.bundle -8 8");
        assertTrue(lines.indexOf("updateEffect scene_window cat.bundle -2 2")
                < lines.indexOf("updateEffect scene_window missing.bundle -8 8"));
        // The loaded effect's default intensity goes to the panel (the start's default effects send
        // their own, its face shape one for -2 too, before or after it).
        await(() -> broadcasts.stream().anyMatch(intent -> intent.getIntExtra("intent", 0) == 3
                && intent.getIntExtra("resid", 0) == -2 && intent.getFloatExtra("value", 0) == 0.4f));

        // Slim from the panel (eye, beauty and face shape: HomeActivityTest's sliders); an effect
        // not set up gets nothing.
        activity.dispatch(panel, 3, 0.5f, 250);
        activity.dispatch(panel, 4, 0.25f, -2);
        lines = trace();
        assertFalse(lines.toString(), lines.contains("updateIntensity scene_window 250 0.5"));
        assertTrue(lines.contains("adjustFaceValue scene_window -2 0.75 0.75 0.75 0.75"));

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        presenter.openSensor();
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0f, 20f, -40f}).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_GRAVITY), new float[]{5.886f, 0f, 7.848f}).build());
        presenter.stopSensor();
        assertTrue(trace().stream().anyMatch(l -> l.startsWith("updateSensorAngle ")));
    }

    /** The screen paused before the camera's first frame gives the camera back; resumed, opens it again. */
    @Test
    public void pauseBeforeTheFirstFrameReleasesTheCamera() throws Exception {
        Camera front = openWindow();
        controller.pause();
        assertTrue(shadowOf(front).isReleased());
        controller.resume();
        awaitCamera(front);
    }

    /** The engine opened again while an effect loads: when the load ends, effects load again. */
    @Test
    public void effectsLoadAfterTheEngineIsOpenedAgainMidLoad() throws Exception {
        File effect = new File(App.getInstance().getMagicDir(), "cat.bundle");
        effect.mkdirs();
        shadowOf(openWindow()).invokePreviewCallback(frame());
        awaitTrace("createShareTextureLogicWin2 scene_window 0 0 640 480 1 0");
        BaseFragment panel = (BaseFragment) activity.getFragment(1);
        // The load's end waits for the lock until the engine has been opened again.
        synchronized (ReflectionHelpers.<Object>getField(presenter, "mCompleteLock")) {
            activity.dispatch(panel, 8, "cat.bundle", -2);
            presenter.openEngine();
        }
        awaitTrace("updateEffect scene_window cat.bundle -2 2");
        activity.dispatch(panel, 8, "missing.bundle", -8);
        awaitTrace("updateEffect scene_window missing.bundle -8 8");
    }
}
