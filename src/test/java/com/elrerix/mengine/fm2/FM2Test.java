/*
 * Robolectric tests of the FM2 engine wrapper and its helpers. setUp writes a cat.bundle folder
 * with a config.json into a temporary search path, then starts an engine for 1280×720 frames at 90
 * degrees. Its listener turns load callbacks into strings on a blocking queue, and tests wait on
 * that queue with a timeout. tearDown removes the listener before stopping the engine. Other tests
 * cover the manual-mode MKEngineWrap command queue, effect timeouts, NV21 mirroring, and eye and
 * mouth checks on landmarks.
 */
package com.elrerix.mengine.fm2;

import com.elrerix.mengine.entity.LanmarkList;
import com.elrerix.mengine.utils.ArcSoftFaceActionDetectUtil;
import com.elrerix.mengine.utils.YUVMirror;
import com.elrerix.mengine.wrap.MKEngineListener;
import com.elrerix.mengine.wrap.MKEngineWrap;
import com.elrerix.mengine.wrap.MKYKMessageEvent;
import com.elrerix.mengine.yingke.OnEffectListener;
import com.pribelor.elrerix.avatar.effect.EffectCallbackAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine wrapper over the native engine (the stand-in in stubs/native): the slim and smooth
 * defaults read from a loaded effect's config, and a load that is not found reported as an error
 * with the default values. The load path itself, and the intensity it reads, is
 * SharedOESTexIdAsynImplTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FM2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FM2 engine;
    /**
     * poll returns null when nothing arrives in time, so a missing callback fails the assertEquals
     * that waits on it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final OnEffectListener listener = new EffectCallbackAdapter() {
        @Override
        public void onEffectLoadComplete(String scene) {
            events.add("complete " + scene);
        }

        @Override
        public void onEffectLoadError(String scene) {
            events.add("error " + scene);
        }
    };

    @Before
    public void setUp() throws Exception {
        // This folder is the engine's search path, and effects are named relative to it.
        File resources = tmp.newFolder("res");
        File effect = new File(resources, "cat.bundle");
        effect.mkdir();
        try (FileWriter w = new FileWriter(new File(effect, "config.json"))) {
            // The asserts below depend on adjust 0.25 and smooth 6 here; intensity 0.4 is not
            // asserted in this class.
            w.write("{\"intensity\":0.4,\"adjust\":0.25,\"smooth\":6}");
        }
        engine = new FM2(new FM2Options.Builder()
                .setInputImageWidth(1280).setInputImageHeight(720).setInputImageAngle(90)
                .addSearchPath(resources.getPath()).build());
        engine.startEngine();
        engine.setOnEffectListener(listener);
    }

    @After
    public void tearDown() {
        engine.unEffectListener();
        engine.stopEngine();
    }

    @Test
    public void effectDefaultsAreReadAndAMissingEffectIsAnError() throws Exception {
        // Waits up to 5 s for the completion callback, so the values are read only after the load
        // is done.
        engine.updateEffect("scene_window", "cat.bundle", -3);
        assertEquals("complete scene_window", events.poll(5, TimeUnit.SECONDS));
        // 0.75 and 0.6 are what the engine must report for the adjust 0.25 and smooth 6 written in
        // setUp.
        assertEquals(0.75f, engine.getSlimStrength("scene_window", -3), 1e-6);
        assertEquals(0.6f, engine.getFaceBeautifySmooth("scene_window", -3), 1e-6);

        // missing.bundle has no folder in the search path, so the test expects the error callback
        // and an intensity of 1.
        engine.appendEffect("pet", "missing.bundle", 230);
        assertEquals("error pet", events.poll(5, TimeUnit.SECONDS));
        assertEquals(1f, engine.getIntensity("pet", 230), 1e-6);
    }

    @Test
    public void aManualEngineRunsCommandsQueuedWithoutAFrameAndStopsWhenAsked() throws Exception {
        final MKEngineWrap wrap = new MKEngineWrap(MKEngineWrap.ENGINE_MANUAL_MODE);
        // The listener only records the stop; its other hooks are empty.
        wrap.init(null, new MKEngineListener() {
            public void thread_startEngine() {
            }

            public void thread_stopEngine() {
                events.add("stopped");
            }

            public void engineUpdate() {
            }

            public void directRender(String sceneName) {
            }
        });
        wrap.start();
        // each command queues the next, so some are left with no frame asked
        wrap.pushCommand(new Runnable() {
            // Starting at 5, the command runs five times. The first four runs push it again with
            // left at 4, 3, 2 and 1, and the fifth, at 0, records "ran".
            int left = 5;

            public void run() {
                if (--left > 0) {
                    wrap.pushCommand(this);
                } else {
                    events.add("ran");
                }
            }
        });
        // A single render update is asked for; the test passes only if all five queued runs still
        // happen.
        wrap.updateRenderThread();
        assertEquals("ran", events.poll(5, TimeUnit.SECONDS));
        // destroy must end in thread_stopEngine, which the listener records as "stopped".
        wrap.destroy();
        assertEquals("stopped", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anEffectTimeoutIsALoadError() {
        MKYKMessageEvent event = new MKYKMessageEvent();
        event.setOnEffectListener(listener);
        event.onEffectTimeout("pet");
        // poll without a timeout means the error must be delivered within onEffectTimeout itself.
        assertEquals("error pet", events.poll());
    }

    @Test
    public void listenerAndCameraSettingsWithoutARunningEngineDoNotThrow() {
        // The test has no asserts: it passes when none of these calls throws, on an engine never
        // started or on one already stopped.
        FM2 idle = new FM2(new FM2Options.Builder().build());
        idle.setOnEffectListener(listener);
        idle.setCameraConf("scene_window", 1280, 720, 90, true);

        engine.stopEngine();
        engine.setOnEffectListener(listener);
        engine.setCameraConf("scene_window", 1280, 720, 90, true);
    }

    @Test
    public void mirrorReversesTheLumaRowsAndTheChromaRows() {
        // 2x4 NV21: four luma rows of 2, two interleaved chroma rows of 2
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] mirrored = new byte[frame.length];
        // Width 2 and height 4 give 8 luma bytes and 4 chroma bytes. Whole rows are reversed while
        // the bytes in a row keep their order: luma rows 1 2, 3 4, 5 6, 7 8 become 7 8, 5 6, 3 4,
        // 1 2, and the chroma rows 9 10 and 11 12 swap.
        new YUVMirror().yuv90MirrorJava(frame, mirrored, 2, 4);
        assertArrayEquals(new byte[]{7, 8, 5, 6, 3, 4, 1, 2, 11, 12, 9, 10}, mirrored);
    }

    @Test
    public void openEyesAndAnOpenMouthAreSeenFarFromTheImageCorner() {
        LanmarkList face = new LanmarkList();
        // 188 floats are 94 x,y pairs. Even indices are x, all set to 1000, and each y stays 0
        // unless set below.
        face.points = new float[188];
        for (int i = 0; i < face.points.length; i += 2) {
            face.points[i] = 1000;
        }
        // eyelids 20 px apart, lips 15 px apart
        face.points[85] = face.points[109] = 100;
        face.points[97] = face.points[121] = 120;
        // Odd indices are y values, so points 89 and 93 sit at y 100 and 115.
        face.points[179] = 100;
        face.points[187] = 115;
        // With these positions the eye check must give false and the mouth check true.
        assertFalse(ArcSoftFaceActionDetectUtil.personEyeAction(face));
        assertTrue(ArcSoftFaceActionDetectUtil.personMouthAction(face));
    }
}
