/*
 * Records an MP4 by wiring a MuxerWrapper to a video encoder and an audio encoder. The frame bytes
 * are not used; process only tells the video encoder that a new frame is available. Each start
 * builds a fresh file path, muxer and encoders and begins recording, and stop ends the muxer,
 * drops it and reports the path chosen in start. When the video encoder reports it is prepared, it
 * is given the base class's EGL context and session id, with the rotation turned the other way.
 */
package com.pribelor.elrerix.avatar.ui.main.processor.impl;

import android.content.Context;

import com.pribelor.elrerix.avatar.media.encoder.AudioEncoder;
import com.pribelor.elrerix.avatar.media.encoder.MediaEncoder;
import com.pribelor.elrerix.avatar.media.encoder.MuxerWrapper;
import com.pribelor.elrerix.avatar.media.encoder.VideoEncoder;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.util.StorageManager;

import java.io.File;
import java.io.IOException;

public class VideoRecordProcessor extends FrameProcessor
{
    private MuxerWrapper recorder;
    private VideoEncoder encoder;
    private String recordingPath;

    private final MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener()
    {
        @Override
        public void onPrepared(MediaEncoder mediaEncoder)
        {
            // Only the video encoder gets the GL context, with the inverse angle 360 - rotation,
            // e.g. rotation 90 gives 270 and rotation 0 gives 360.
            if (mediaEncoder instanceof VideoEncoder)
            {
                ((VideoEncoder) mediaEncoder).setEglContext(getEglContext(), getSessionId(), 360 - rotation);
            }
        }

        @Override
        public void onStopped(MediaEncoder mediaEncoder)
        {
        }
    };

    public VideoRecordProcessor(Context context) {
        super(context);
    }

    @Override
    public void process(byte[] data)
    {
        // Frames that arrive before start, or after stop has cleared recorder, are ignored.
        if (recorder != null && encoder != null)
        {
            encoder.onFrameAvailable();
        }
    }

    @Override
    public void start()
    {
        super.start();

        try {
            StorageManager storageManager = StorageManager.getInstance();
            recordingPath = storageManager.getStorageDir() + File.separator + storageManager.createMp4FileName();

            recorder = new MuxerWrapper(recordingPath);

            encoder = new VideoEncoder(recorder, encoderListener, width, height);
            // Not kept in a field; it is only given the muxer and the listener.
            new AudioEncoder(recorder, encoderListener);

            recorder.prepare();
            recorder.startRecording();
        }
        catch (IOException e)
        {
            // After an IOException the running flag stays set, and stop still reports
            // recordingPath to the listener.
            e.printStackTrace();
        }
    }

    @Override
    public void stop()
    {
        super.stop();

        if (recorder != null)
        {
            recorder.stopRecording();
            recorder = null;
        }

        // recordingPath keeps its value after stop, so a stop with no earlier start reports null,
        // and a second stop reports the last file again.
        outputPath = recordingPath;
        if (listener != null) listener.onProcessFinish(this);
    }

    /**
     * A new width or height takes effect only at the next start, when the video encoder is built
     * with it.
     */
    @Override
    public void setHeight(int height)
    {
        super.setHeight(height);
    }

    @Override
    public void setWidth(int width)
    {
        super.setWidth(width);
    }

    @Override
    public void setRotation(int rotation)
    {
        super.setRotation(rotation);
        // A rotation set while recording goes to the muxer; the EGL handoff uses whatever rotation
        // was set when the encoder became prepared.
        if (recorder != null) recorder.setRotation(rotation);
    }
}
