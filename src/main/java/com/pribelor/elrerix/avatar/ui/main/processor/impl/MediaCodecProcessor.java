/*
 * Hands copied preview frames to an AvatarRecorder and passes lifecycle and geometry settings on
 * to it. start and stop add the recorder's start and stop to the base running flag; on stop, the
 * recorder's output path is published to the listener before cancel is called on the recorder.
 * Width, height and rotation changes reach the recorder as soon as they are set.
 */
package com.pribelor.elrerix.avatar.ui.main.processor.impl;

import android.content.Context;

import com.pribelor.elrerix.avatar.media.AvatarRecorder;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;

import java.util.Arrays;

public class MediaCodecProcessor extends FrameProcessor
{
    /**
     * Created along with the processor and assigned nowhere else in this class.
     */
    private AvatarRecorder recorder = new AvatarRecorder();

    public MediaCodecProcessor(Context context) {
        super(context);
    }

    @Override
    public void process(byte[] data)
    {
        // A copy is passed so the recorder does not share the caller's buffer.
        byte[] dataCopy = Arrays.copyOf(data, data.length);
        recorder.writeFrame(dataCopy);
    }

    @Override
    public void start()
    {
        super.start();
        if (recorder != null)
        {
            recorder.startRecording();
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        if (recorder != null)
        {
            // Process produces video
            recorder.stopRecording();
            outputPath = recorder.getOutputPath();
            if (listener != null) listener.onProcessFinish(this);

            // Order matters: the path is copied into outputPath and the listener is told before
            // cancel is called on the recorder.
            recorder.cancel();
        }
    }

    @Override
    public void setHeight(int height)
    {
        super.setHeight(height);
        updateSize();
    }

    @Override
    public void setWidth(int width)
    {
        super.setWidth(width);
        updateSize();
    }

    @Override
    public void setRotation(int rotation)
    {
        super.setRotation(rotation);
        if (recorder != null) recorder.setOrientation(rotation);
    }

    /**
     * Sends both dimensions on each change, so setting width then height sends the size twice,
     * once with the old height.
     */
    private void updateSize()
    {
        if (recorder != null)
        {
            recorder.setSize(width, height);
        }
    }
}
