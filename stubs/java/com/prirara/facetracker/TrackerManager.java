package com.prirara.facetracker;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Stand-in for the face tracker SDK (a wrapper of the Face++ tracker, not served). It finds no
 * face: detect reports 0 faces and writes no face data.
 */
public class TrackerManager {
    private static TrackerManager sInstance;

    public static synchronized TrackerManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrackerManager();
        }
        return sInstance;
    }

    public void init(int maxFaces) {
    }

    public void startDetect(Context context, String modelPath, int width, int height, int imageType, int angle) {
    }

    /**
     * @return the number of faces found in the frame; their data goes to out
     */
    public int detect(int imageType, int width, int height, ByteBuffer in, ByteBuffer out) {
        return 0;
    }

    public void updateCameraAngle(int angle) {
    }

    public void release() {
    }
}
