/*
 * Runs the recording and photo processors against encoders registered on the host: a 64×48 H.264
 * encoder taking planar YUV420, and a mono 44.1 kHz AAC encoder whose codec copies each input to
 * its output. record feeds a FrameProcessor a hundred blank NV21 frames and returns the path its
 * listener reports after stop. The MP4 test checks where that file lands and that it grows past
 * one frame's size. The other tests restart an AvatarRecorder after cancel, and push an
 * undecodable frame through JpegSaveProcessor with its I/O work made synchronous.
 */
package com.pribelor.elrerix.avatar.ui.main.processor.impl;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pribelor.elrerix.avatar.media.AvatarRecorder;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.util.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static com.pribelor.elrerix.avatar.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The recorder of the NV21 path (MediaCodecProcessor; the long press's VideoRecordProcessor is
 * HomeCaptureTest's). The host's codecs copy their input; the device's H.264 and AAC encoders are
 * listed here as a phone lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordProcessorTest {

    /**
     * Every frame buffer is W·H·3/2 = 64·48·1.5 = 4,608 bytes, the NV21 size for this frame.
     */
    private static final int W = 64;
    private static final int H = 48;

    @Before
    public void deviceEncoders() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", W, H))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1))
                        .build()).build());
        // Both buffer sizes are 4096, and the codec body puts the input buffer into the output
        // unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    private static String record(FrameProcessor processor) throws Exception {
        final String[] finished = new String[1];
        processor.setWidth(W);
        processor.setHeight(H);
        processor.setRotation(90);
        // The listener can fire after stop returns, so the path is read back only through the
        // await below.
        processor.setListener(p -> finished[0] = p.getOutputPath());
        processor.start();
        assertTrue(processor.isRunning());
        // A hundred frames 30 ms apart keep the recorder running for about three seconds of real
        // time.
        for (int i = 0; i < 100; i++) {
            processor.process(new byte[W * H * 3 / 2]);
            Thread.sleep(30);
        }
        processor.stop();
        assertTrue(!processor.isRunning());
        await(() -> finished[0] != null);
        return finished[0];
    }

    /** NV21 frames and the microphone through AvatarRecorder and MediaMuxerRunnable. */
    @Test
    public void mediaCodecProcessorWritesFramesAndSoundToAnMp4() throws Exception {
        File file = new File(record(new MediaCodecProcessor(RuntimeEnvironment.getApplication())));
        assertEquals(new File(StorageManager.getInstance().getStorageDir()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        // The length is awaited rather than read once; a file longer than one raw 4,608-byte frame
        // shows that more than a header was written.
        await(() -> file.length() > W * H * 3 / 2);
        assertTrue(file.length() > W * H * 3 / 2);
    }

    /** A recording cancelled midway is over: the next start records again. */
    @Test
    public void aCancelledRecordingLetsTheNextOneStart() throws Exception {
        AvatarRecorder recorder = new AvatarRecorder();
        recorder.setSize(W, H);
        recorder.startRecording();
        Thread.sleep(300);
        // cancel must clear the recording flag at once, so a second startRecording on the same
        // object begins a new recording.
        recorder.cancel();
        assertFalse(recorder.isRecording());
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        Thread.sleep(300);
        recorder.stopRecording();
    }

    /** A frame that doesn't decode (the host's YuvImage makes no JPEG) gives no photo and no crash. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void jpegSaveProcessorOutlivesAFrameThatDoesNotDecode() {
        Throwable[] crash = new Throwable[1];
        // Any exception the save lets escape on this thread lands in crash instead of ending the
        // run; the finally block removes the handler again.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Replaces the io scheduler with Schedulers.immediate, so the save's background work runs
        // inside process. The hook is reset to null in finally so later tests get the normal
        // scheduler.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        try {
            JpegSaveProcessor processor = new JpegSaveProcessor(RuntimeEnvironment.getApplication());
            processor.setWidth(W);
            processor.setHeight(H);
            processor.process(new byte[W * H * 3 / 2]);
            ShadowLooper.idleMainLooper();
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
    }
}
