/*
 * Launches PetActivity through its launcher intent and reads the engine's calls as lines of the
 * trace file named by the mkengine.trace property. The engine and its search paths come first; the
 * window then brings the window, camera and effect calls. The four action buttons send action
 * names in order, and a tilt sends the negated last column of the rotation matrix. setUp registers
 * gravity and magnetic sensors so the screen has default sensors, and launch waits for the preview
 * view's listener before a test hands it a surface. Other tests replay a home-and-back lifecycle,
 * and a cold start that is tilted and closed before any engine exists.
 */
package com.pribelor.elrerix.avatar.ui.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.TextureView;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.TestHost;
import com.pribelor.elrerix.avatar.app.App;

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
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.pribelor.elrerix.avatar.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pet screen drives its own engine: the pet effect on its window, the four action buttons and
 * the device tilt reach the engine (the native stand-in's trace).
 */
@RunWith(RobolectricTestRunner.class)
public class PetActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created fresh for each test in the temporary folder. Its path goes into the mkengine.trace
     * property, which tearDown clears.
     */
    private File trace;
    private ActivityController<PetActivity> controller;
    private SensorManager sensors;

    @Before
    public void setUp() throws Exception {
        trace = tmp.newFile("trace");
        System.setProperty("mkengine.trace", trace.getPath());
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @After
    public void tearDown() {
        // The cold-start test destroys its own controller and sets it to null, so this guard stops
        // a second teardown.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("mkengine.trace");
    }

    /**
     * Opens the pet screen from its launcher entry at once, while the app's start still copies its
     * effects (a cold start), and hands the screen its surface once the engine is made.
     */
    private PetActivity launch() throws Exception {
        controller = Robolectric.buildActivity(PetActivity.class, launcherIntent()).setup();
        TextureView view = controller.get().findViewById(R.id.textureView1);
        // The listener appears only after the engine is made. The long limit covers a cold start
        // that is still copying effects.
        TestHost.await(20000, 50, () -> view.getSurfaceTextureListener() != null);
        return controller.get();
    }

    private static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, PetActivity.class.getName());
        // resolveActivity gives null unless the manifest declares PetActivity for MAIN and
        // LAUNCHER, so the test fails if that launcher entry is gone.
        assertNotNull(context.getPackageManager().resolveActivity(launch, 0));
        return launch;
    }

    /**
     * Tilted: gravity (0.6, 0, 0.8) g with the field (0, 20, -40) gives the rotation matrix's last
     * column (-0.384, -0.461, 0.8).
     */
    private void tilt() {
        // The field goes out before gravity; 5.886 and 7.848 are 0.6 and 0.8 times 9.81. H = E × A
        // = (156.96, -235.44, -117.72), of length about 306.5, so Hz ≈ -0.384. The unit A × H
        // gives Mz ≈ -0.461, and Az/|A| = 0.8.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0f, 20f, -40f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_GRAVITY), new float[]{5.886f, 0f, 7.848f}).build());
    }

    private List<String> trace() throws Exception {
        return Files.readAllLines(trace.toPath(), StandardCharsets.UTF_8);
    }

    /** Waits for the engine thread to make a call. */
    private List<String> awaitTrace(String line) throws Exception {
        try {
            TestHost.await(() -> trace().contains(line));
        } catch (AssertionError e) {
            throw new AssertionError(line + " not in " + trace());
        }
        return trace();
    }

    @Test
    public void petLoadsOnItsWindowAndButtonsAndTiltReachTheEngine() throws Exception {
        PetActivity activity = launch();
        List<String> lines = awaitTrace("createEngine");
        assertFalse(App.getInstance().getSearchPaths().isEmpty());
        for (String path : App.getInstance().getSearchPaths()) {
            assertTrue(lines.contains("addSearchPath " + path));
        }
        // At this point the engine has been made but has not been told about the camera, because
        // no window exists yet.
        assertFalse(lines.contains("setCameraDsp pet 0 1280 720 90"));

        // Buttons do nothing until the window exists.
        tap(activity.findViewById(R.id.action4));
        TextureView view = activity.findViewById(R.id.textureView1);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        awaitTrace("createLogicWinFM2 pet 720 1280 0 0");
        awaitTrace("setCameraDsp pet 0 1280 720 90");
        awaitTrace("updateEffect pet dahuangfeng_pet.bundle 230 230");

        tap(activity.findViewById(R.id.action1));
        tap(activity.findViewById(R.id.action1));
        // After two taps on action1 the label reads ClappingZ_1, and the trace below shows
        // AngryZ_1 then ClappingZ_1. So the first tap sent AngryZ_1 and the second sent
        // ClappingZ_1.
        assertEquals("ClappingZ_1", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        // action2 and action3 are hidden; their ids still reach the engine.
        activity.findViewById(R.id.action2).performClick();
        activity.findViewById(R.id.action3).performClick();
        tap(activity.findViewById(R.id.action4));
        lines = awaitTrace("updatePetModelAction pet idle");
        // The five calls must follow each other directly from the first AngryZ_1, so no other
        // action call may fall between them.
        int first = lines.indexOf("updatePetModelAction pet AngryZ_1");
        assertEquals(lines.subList(first, first + 5).toString(), lines.subList(first, first + 5), java.util.Arrays.asList(
                "updatePetModelAction pet AngryZ_1", "updatePetModelAction pet ClappingZ_1",
                "updatePetModelAction pet transform", "updatePetModelAction pet run",
                "updatePetModelAction pet idle"));
        // A single idle line proves that the action4 tap made before the window sent nothing, and
        // only the tap after it reached the engine.
        assertEquals(1, lines.stream().filter(l -> l.equals("updatePetModelAction pet idle")).count());

        // The engine gets the tilt's column negated.
        tilt();
        // Waits for the first updateSensorAngle line. Its three numbers must be the column traced
        // in tilt, negated: (0.3841, 0.4609, -0.8), each within 0.001.
        TestHost.await(() -> trace().stream().anyMatch(l -> l.startsWith("updateSensorAngle ")));
        String angle = trace().stream().filter(l -> l.startsWith("updateSensorAngle ")).findFirst().get();
        String[] xyz = angle.split(" ");
        assertEquals(0.3841f, Float.parseFloat(xyz[1]), 1e-3);
        assertEquals(0.4609f, Float.parseFloat(xyz[2]), 1e-3);
        assertEquals(-0.8f, Float.parseFloat(xyz[3]), 1e-3);
    }

    @Test
    public void buttonsStillReachThePetAfterHomeAndBack() throws Exception {
        PetActivity activity = launch();
        TextureView view = activity.findViewById(R.id.textureView1);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        awaitTrace("updateEffect pet dahuangfeng_pet.bundle 230 230");
        // Runs a full home-and-back sequence on the same activity instance; the tap afterwards
        // must still reach the engine.
        controller.pause().stop().restart().start().resume();
        tap(activity.findViewById(R.id.action4));
        awaitTrace("updatePetModelAction pet idle");
    }

    /**
     * On a cold start the screen is resumed before the app has copied its effects: a tilt reading
     * and back then come while the screen has no engine yet.
     */
    @Test
    public void aTiltAndBackBeforeTheEffectsAreReady() throws Exception {
        // Stops short of setup's visible step, so the screen is resumed but its window is never
        // attached.
        controller = Robolectric.buildActivity(PetActivity.class, launcherIntent())
                .create().start().postCreate(null).resume();
        // Checked at once: the app's effect copy is still running, so the screen cannot have made
        // an engine yet.
        assertFalse(App.getInstance().isResourcesReady());
        tilt();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Cleared so that tearDown doesn't destroy this controller a second time.
        controller = null;
        // No createEngine line means that neither the tilt, nor the back press, nor the teardown
        // made an engine.
        assertFalse(trace().contains("createEngine"));
    }
}
