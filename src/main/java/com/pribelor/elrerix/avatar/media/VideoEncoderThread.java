/*
 * A thread that takes NV21 camera frames handed in through queueFrame, converts them to the colour
 * layout the chosen H.264 encoder accepts, feeds them to a MediaCodec, and passes a copy of each
 * encoded buffer to the weakly held muxer as a sample. The constructor picks the codec and builds
 * the format. run() creates the codec lazily and rebuilds it whenever invalidateEncoder clears the
 * ready flag. Otherwise it encodes one queued frame per pass, or sleeps on a lock that queueFrame
 * and requestStop notify. The codec is started and released only on this thread.
 */
package com.pribelor.elrerix.avatar.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Encodes the queued NV21 camera frames as H.264 and hands each encoded buffer to the muxer, as
 * AudioEncoderThread does for sound. The muxer is held only through a weak reference.
 */
public class VideoEncoderThread extends Thread {
    private static final String TAG = VideoEncoderThread.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Wait for each dequeue call, in microseconds (10 ms).
     */
    private static final int DEQUEUE_TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private MediaCodec encoder;
    private MediaCodecInfo codecInfo;
    private MediaFormat format;
    private int colorFormat;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Vector's methods are synchronized, so the caller's thread can add frames while run() removes
     * them.
     */
    private final Vector<byte[]> frames = new Vector<>();
    /**
     * Used only for wait/notify; the frame list does its own locking.
     */
    private final Object lock = new Object();
    private volatile boolean stopRequested = false;
    /**
     * volatile because invalidateEncoder clears it from another thread while run() reads it.
     */
    private volatile boolean encoderReady = false;
    /**
     * Presentation time of the last sample handed to the muxer, used as a floor for new frame
     * times.
     */
    private long lastPresentationTimeUs = 0;
    /**
     * Holds one converted frame: width*height luma bytes plus half as many chroma bytes, e.g.
     * 640x480 gives 307200 + 153600 = 460800 bytes.
     */
    private byte[] yuv;

    /**
     * drain() reads this on each call and leaves output in the codec once the muxer is gone.
     */
    private WeakReference<MediaMuxerRunnable> muxerRef;

    VideoEncoderThread(int width, int height, WeakReference<MediaMuxerRunnable> muxerRef) {
        this.width = width;
        this.height = height;
        this.muxerRef = muxerRef;
        bufferInfo = new MediaCodec.BufferInfo();
        yuv = new byte[width * height * 3 / 2];
        // Leaves format null when no encoder is found; startEncoder then throws and run() ends.
        configureFormat();
    }

    /**
     * Semi-planar (NV12) input is preferred, planar (I420) is taken when only that is offered.
     */
    private static int selectColorFormat(MediaCodecInfo info) {
        // Semi-planar formats are searched in a full pass first, so they win even when the planar
        // format is listed earlier.
        int[] formats = info.getCapabilitiesForType(MIME_TYPE).colorFormats;
        for (int f : formats) {
            if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) return f;
        }
        for (int f : formats) {
            if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) return f;
        }
        // When neither layout is offered, semi-planar is still requested.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    private void configureFormat() {
        codecInfo = AudioEncoderThread.findEncoder(MIME_TYPE);
        if (codecInfo != null) {
            colorFormat = selectColorFormat(codecInfo);
            format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Three bits per pixel per second, e.g. 1280x720 gives 2,764,800 bps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        }
    }

    private void startEncoder() throws IOException {
        if (encoder == null) {
            // Without a format there is nothing to configure, so run() gets the exception and
            // exits.
            if (format == null) throw new IOException("no " + MIME_TYPE + " encoder");
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Set only after start, so run() feeds frames only to a running codec.
            encoderReady = true;
        }
    }

    private void releaseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        // Cleared even when there was no codec, so the next pass of run() builds one.
        encoderReady = false;
    }

    /**
     * Only clears the flag; run() rebuilds the encoder on this thread, which then reports its
     * output format again.
     */
    public synchronized void invalidateEncoder() {
        encoderReady = false;
    }

    void queueFrame(byte[] data) {
        // The frame is added before the lock is taken, so a run() that is about to check the list
        // inside the lock either sees the frame or is already waiting when the notify comes.
        frames.add(data);
        synchronized (lock) {
            lock.notify();
        }
    }

    void requestStop() {
        // The loop stops at its next check; frames still in the list are not encoded.
        stopRequested = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        // Each pass does one thing: rebuild the codec, encode one frame, or wait.
        while (!stopRequested) {
            if (!encoderReady) {
                // Stops any codec left over from invalidateEncoder before a new one is made.
                releaseEncoder();
                try {
                    startEncoder();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The thread ends when no codec can be created.
                    return;
                }
            } else if (!frames.isEmpty()) {
                byte[] frame = frames.remove(0);
                try {
                    encodeFrame(frame, nextPresentationTimeUs());
                } catch (Exception e) {
                    // A frame that fails is logged, and the loop goes on with the next one.
                    e.printStackTrace();
                }
            } else {
                synchronized (lock) {
                    try {
                        // Checked again under the lock, because a frame or a stop may have come in
                        // after the checks above.
                        if (frames.isEmpty() && !stopRequested) lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The codec is released on this thread, the same one that created it.
        releaseEncoder();
    }

    /**
     * Converts NV21 to the encoder's colour format: NV12 swaps each V/U pair, I420 splits the
     * pairs into a U plane and a V plane.
     */
    private void toEncoderFormat(byte[] nv21) {
        // NV21 stores all luma first, then interleaved V,U pairs; the luma is copied unchanged.
        int ySize = width * height;
        // Chroma samples per plane, e.g. 640x480 gives 76800 U and 76800 V.
        int quarter = ySize / 4;
        System.arraycopy(nv21, 0, yuv, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            byte v = nv21[ySize + 2 * i];
            byte u = nv21[ySize + 2 * i + 1];
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                // I420 writes a full U plane, then the V plane after it.
                yuv[ySize + i] = u;
                yuv[ySize + quarter + i] = v;
            } else {
                // NV12 keeps the interleaving but puts U before V.
                yuv[ySize + 2 * i] = u;
                yuv[ySize + 2 * i + 1] = v;
            }
        }
    }

    /**
     * Frames of another size than width x height are dropped. The frame is queued across as many
     * input buffers as it needs, then the output is drained until the encoder has none ready.
     */
    private void encodeFrame(byte[] nv21, long presentationTimeUs) {
        // Only the first yuv.length bytes of a longer buffer are used.
        if (stopRequested || nv21.length < yuv.length) return;
        toEncoderFormat(nv21);
        int offset = 0;
        // If no input buffer frees up within the timeout, the output is drained anyway so the
        // codec can release input space.
        while (offset < yuv.length && !stopRequested) {
            int inputIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = encoder.getInputBuffers()[inputIndex];
                input.clear();
                // When an input buffer has less room than what is left of the frame, the frame is
                // split over several buffers, all with the same presentation time.
                int length = Math.min(input.remaining(), yuv.length - offset);
                input.put(yuv, offset, length);
                encoder.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0);
                offset += length;
            }
            drain();
        }
    }

    private void drain() {
        // With no muxer left, the output stays in the codec.
        final MediaMuxerRunnable muxer = muxerRef.get();
        if (muxer == null) return;
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        int status;
        do {
            status = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Sent on every format change, so a rebuilt codec registers its track again.
                muxer.addTrack(MediaMuxerRunnable.TRACK_VIDEO, encoder.getOutputFormat());
            } else if (status >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data (SPS/PPS for H.264) is not written as a sample; zeroing
                    // the size skips it, but the buffer is still released below.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // The muxer writes later on its own thread, so the sample gets its own copy.
                    ByteBuffer data = outputBuffers[status];
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
                    copy.put(data).flip();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Offset 0 because the copy starts at its own beginning.
                    info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    muxer.enqueueSample(new MediaMuxerRunnable.EncodedSample(MediaMuxerRunnable.TRACK_VIDEO, copy, info));
                    // Kept as the floor for nextPresentationTimeUs.
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                // Every dequeued buffer goes back to the codec, whether it was written or skipped.
                encoder.releaseOutputBuffer(status, false);
            }
        } while (status >= 0 || status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                || status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
    }

    private long nextPresentationTimeUs() {
        long now = System.nanoTime() / 1000L;
        // Clamped so a frame is never stamped earlier than the last written sample.
        return now < lastPresentationTimeUs ? lastPresentationTimeUs : now;
    }
}
