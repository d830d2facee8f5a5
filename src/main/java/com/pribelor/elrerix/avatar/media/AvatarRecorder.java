/*
 * startRecording lazily creates a MediaMuxerRunnable for a new MP4 path in the storage directory
 * and starts it. writeFrame forwards video frames to it only while recording. stopRecording or
 * cancel shut it down and drop it, so each start after a stop writes a new file. Size and
 * orientation are stored here and handed over only when a muxer is created or started.
 */
package com.pribelor.elrerix.avatar.media;

import android.text.TextUtils;

import com.pribelor.elrerix.avatar.util.StorageManager;

import java.io.File;

/**
 * 保存为Mp4格式。
 * Encoder audio and video by using custom VideoEncoderThread and AudioEncoderThread。
 * {@link MediaMuxerRunnable}
 * {@link VideoEncoderThread}
 * {@link AudioEncoderThread}
 * <p>
 * Note: you have to call writeFrame by your custom method.
 * <p>
 */

public class AvatarRecorder {

    private int orientation = DEFAULT_ORIENTATION;

    /**
     * Orientation is applied only here, so setOrientation during a recording takes effect on the
     * next start.
     */
    public void startRecording() {
        ensureMuxer();
        if (muxerThread != null && !isRecording()) {
            recording = true;
            applyOrientation();
            muxerThread.begin();
        }
    }


    /**
     * Takes effect only for the next muxer built by ensureMuxer; a running recording keeps its
     * size.
     */
    public void setSize(int width, int height) {

        this.width = width;
        this.height = height;
    }

    public void writeFrame(byte[] data) {
        if (isRecording() && data != null) {
            muxerThread.queueVideoFrame(data);
        }
    }

    private String directory;
    private String outputPath;
    private MediaMuxerRunnable muxerThread;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private boolean recording;
    public static final boolean ENABLE_DEBUG = false;

    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;
    private static final int DEFAULT_ORIENTATION = 270;

    private void ensureMuxer() {
        if (muxerThread == null) {
            // The path is fixed when the muxer is created and kept in outputPath, so getOutputPath
            // reports the file of the current or last recording.
            outputPath = resolveDirectory() + File.separator + createFileName();
            muxerThread = new MediaMuxerRunnable(outputPath, width, height);
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


    private void applyOrientation() {
        if (muxerThread != null)
            muxerThread.setOrientation(orientation);
    }


    public void stopRecording() {
        if (muxerThread != null && isRecording()) {
            recording = false;
            muxerThread.shutdown();
            muxerThread = null;
        }
    }

    /**
     * Shuts the muxer thread down and drops it, so the next startRecording writes to a new file.
     */
    public void cancel() {
        if (muxerThread != null) {
            recording = false;
            muxerThread.cancel();
            muxerThread = null;
        }
    }

    public boolean isRecording() {
        return muxerThread != null && recording;
    }


    private String createFileName() {
        return StorageManager.getInstance().createMp4FileName();
    }


    /**
     * A non-empty directory is used as set; otherwise the storage manager's directory is taken and
     * cached in directory.
     */
    private String resolveDirectory() {
        if (!TextUtils.isEmpty(directory)) {
            File dir = new File(directory);
            if (!dir.exists())
                dir.getParentFile().mkdirs();
        } else directory = StorageManager.getInstance().getStorageDir();
        return directory;
    }


    public String getDirectory() {
        return directory;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
