/*
 * Owns an MP4 MediaMuxer and the two encoder threads that feed it, and writes their samples from
 * its own thread. run() creates and starts the encoders, then waits until both an audio and a
 * video track have been added; only then is the muxer started and queued samples written in
 * arrival order. Encoders call addTrack when their output format appears and enqueueSample for
 * each encoded chunk, and each path notifies lock to wake run(). A failed write rebuilds the muxer
 * and restarts both encoders; shutdown or cancel stops the encoders, releases the muxer and ends
 * run().
 */
package com.pribelor.elrerix.avatar.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

public class MediaMuxerRunnable extends Thread {

    private static final String TAG = MediaMuxerRunnable.class.getSimpleName();

    static final int TRACK_VIDEO = 0;
    static final int TRACK_AUDIO = 1;

    private final Object lock = new Object();
    private volatile boolean stopped = false;
    private VideoEncoderThread videoThread;
    private AudioEncoderThread audioThread;

    /**
     * A Vector, so encoder threads can add and run() can remove without extra locking; it is null
     * until run() calls initThreads, and samples offered before then are dropped.
     */
    private Vector<EncodedSample> pendingSamples;

    private String outputPath;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private volatile boolean audioTrackAdded;
    private volatile boolean videoTrackAdded;
    private boolean muxerStarted = false;
    private boolean running = false;
    private int width, height;
    /**
     * Written into each new muxer by createMuxer and, before start, by setOrientation.
     */
    private int orientation = 90;

    private MediaMuxer muxer;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackIndex {
    }

    MediaMuxerRunnable(String outputPath, int width, int height) {
        this.outputPath = outputPath;
        this.height = height;
        this.width = width;
    }

    /**
     * The first call starts the thread; once run() has set running, a later call rebuilds the
     * muxer and restarts the encoders instead.
     */
    void begin() {
        if (!running)
            start();
        else
            prepareMuxer();
    }

    /**
     * Encoders are stopped and joined before the muxer is released so no sample arrives
     * afterwards. stopped is set first, so a write that fails meanwhile makes no new muxer; the
     * notify then wakes run() so it can see stopped and exit.
     */
    void shutdown() {
        if (videoThread != null) {
            videoThread.requestStop();
            try {
                videoThread.join();
                videoThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (audioThread != null) {
            audioThread.requestStop();
            try {
                audioThread.join();
                audioThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopped = true;
        releaseMuxer();
        synchronized (lock) {
            lock.notify();
        }
    }

    void queueVideoFrame(byte[] picture) {
        forwardVideoFrame(picture);
    }


    /**
     * Any previous muxer is released and the sample queue replaced before the encoders start, and
     * each encoder gets only a weak reference to this object.
     */
    private void initThreads() {
        releaseMuxer();
        pendingSamples = new Vector<>();
        audioThread = new AudioEncoderThread(new WeakReference<>(this));
        videoThread = new VideoEncoderThread(width, height, new WeakReference<>(this));
        audioThread.start();
        videoThread.start();
        prepareMuxer();
    }

    private void forwardVideoFrame(byte[] data) {
        if (videoThread != null)
            videoThread.queueFrame(data);
    }

    /**
     * Invalidating the encoders makes each rebuild its codec and report a fresh format. Formats
     * kept from earlier are added to the new muxer at once, so it can start without waiting, and
     * later reports are ignored because addTrack keeps only the first format per track.
     */
    private void prepareMuxer() {
        try {
            stopEncoders();
            createMuxer();
            if (videoFormat != null) {
                videoTrackIndex = muxer.addTrack(videoFormat);
                videoTrackAdded = true;
            }
            if (audioFormat!= null) {
                audioTrackIndex = muxer.addTrack(audioFormat);
                audioTrackAdded = true;
            }
            startMuxerIfReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with addTrack, so a track cannot be added while the muxer is being released;
     * stop errors are printed and the track flags are cleared either way.
     */
    private synchronized void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioTrackAdded = false;
            videoTrackAdded = false;
            muxerStarted = false;
            muxer = null;
        }
    }

    private void createMuxer() throws Exception {
        releaseMuxer();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientation);
    }

    void setOrientation(int orientation) {
        this.orientation = orientation;
        // The orientation hint applies only before the muxer starts; after start the value is just
        // kept for the next muxer.
        if (muxer != null && !muxerStarted) {
            muxer.setOrientationHint(orientation);
        }
    }

    /**
     * Any index other than TRACK_VIDEO is taken as audio. The first format per track is kept and
     * added, repeats are ignored, and nothing happens while there is no muxer. Once both tracks
     * exist the muxer starts.
     */
    synchronized void addTrack(@TrackIndex int index, MediaFormat format) {
        if (muxer != null) {
            switch (index) {
                case TRACK_VIDEO:
                    if (videoFormat == null) {
                        videoFormat = format;
                        videoTrackIndex = muxer.addTrack(format);
                        videoTrackAdded = true;
                    }
                    break;
                default:
                    if (audioFormat == null) {
                        audioFormat = format;
                        audioTrackIndex = muxer.addTrack(format);
                        audioTrackAdded = true;
                    }
                    break;
            }
            startMuxerIfReady();
        }
    }

    void enqueueSample(EncodedSample sample) {
        if (pendingSamples != null) {
            pendingSamples.add(sample);
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    @Override
    public void run() {
        initThreads();
        running = true;
        // Each wait has no timeout, so progress depends on the notify calls in enqueueSample,
        // startMuxerIfReady and shutdown.
        for (; !stopped; ) {
            if (muxerStarted) {
                if (pendingSamples.isEmpty()) {
                    synchronized (lock) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    EncodedSample sample = pendingSamples.remove(0);
                    // Samples carry the track constant, not the muxer's index, so the index
                    // returned by addTrack is looked up here.
                    int trackIndex = (sample.track == TRACK_VIDEO) ?
                            videoTrackIndex : audioTrackIndex;
                    try {
                        muxer.writeSampleData(trackIndex, sample.data, sample.info);
                    } catch (Exception e) {
                        // a failed write restarts the encoders and the muxer, unless stopping
                        if (!stopped) prepareMuxer();
                    }
                }
            } else {

                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        releaseMuxer();
        running = false;
    }

    /**
     * MediaMuxer needs every track added before start; the notify wakes run() so it begins writing
     * the queued samples.
     */
    private void startMuxerIfReady() {
        synchronized (lock) {
            if (tracksReady()) {
                muxer.start();
                muxerStarted = true;
                lock.notify();
            }
        }
    }

    private boolean tracksReady() {
        return audioTrackAdded && videoTrackAdded;
    }

    /**
     * Clears both track flags and indexes before invalidating, so startMuxerIfReady cannot start a
     * new muxer until tracks are added again.
     */
    private void stopEncoders() {
        if (audioThread != null) {
            audioTrackIndex = -1;
            audioTrackAdded = false;
            audioThread.invalidateEncoder();
        }
        if (videoThread != null) {
            videoTrackIndex = -1;
            videoTrackAdded = false;
            videoThread.invalidateEncoder();
        }
    }

    /**
     * Sets stopped and releases the muxer first, then lets shutdown stop and join the encoders;
     * shutdown's own release then finds no muxer.
     */
    public void cancel() {
        stopped = true;
        releaseMuxer();
        shutdown();
    }


    /**
     * One encoded chunk with its track constant, its own copy of the data and its own BufferInfo,
     * independent of the encoder's buffers.
     */
    public static class EncodedSample {
        int track;
        ByteBuffer data;
        MediaCodec.BufferInfo info;

        public EncodedSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.track = track;
            this.data = data;
            this.info = info;
        }
    }
}
