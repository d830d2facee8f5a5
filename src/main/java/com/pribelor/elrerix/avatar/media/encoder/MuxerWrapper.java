package com.pribelor.elrerix.avatar.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the samples of its encoders (each registers itself when made) into one MP4 file. The
 * muxer starts once every encoder has added its track and stops when the last started one stops.
 */
public class MuxerWrapper {

    private final MediaMuxer muxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private int startedCount = 0;
    private boolean started = false;
    private int rotation = 0;

    public MuxerWrapper(String outputPath) throws IOException {
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
    }

    /**
     * The orientation hint applies only before the muxer starts.
     */
    public synchronized void setRotation(int rotation) {
        this.rotation = rotation;
    }

    synchronized boolean isStarted() {
        return started;
    }

    synchronized int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        return muxer.addTrack(format);
    }

    /**
     * Called by each encoder once its track is in; true when the muxer runs.
     */
    synchronized boolean start() {
        startedCount++;
        if (startedCount == encoders.size()) {
            muxer.setOrientationHint(rotation);
            muxer.start();
            started = true;
            notifyAll();
        }
        return started;
    }

    synchronized void stop() {
        startedCount--;
        if (started && startedCount <= 0) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(trackIndex, data, info);
        }
    }
}
