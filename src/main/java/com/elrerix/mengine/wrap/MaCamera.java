/*
 * Wraps the android.hardware.Camera API. open picks the camera by facing and sets the format, the
 * nearest supported preview size, continuous-video focus when offered, and the display rotation.
 * start then sets the preview target, queues three callback buffers sized for the actual preview
 * size and format, and starts the preview. Each frame goes to the registered listener, which holds
 * the buffer until it hands it back. open must come before start, because start does nothing
 * without an open camera. release frees both the camera and its own SurfaceTexture.
 */
package com.elrerix.mengine.wrap;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

/**
 * The app's camera: opens the front or back camera with a preview size and format, previews into
 * a SurfaceTexture and hands each frame, in a buffer of its own, to the registered listener, which
 * gives the buffer back with addCallbackBuffer.
 */
public class MaCamera {
    /**
     * With buffered callbacks the camera delivers a frame only into a queued buffer, so these
     * buffers circulate between the camera and the listener. A listener that keeps all three stops
     * the frames.
     */
    private static final int BUFFER_COUNT = 3;

    private final Activity mActivity;
    private Camera mCamera;
    private int mCameraId;
    private int mPreviewWidth = 1280;
    private int mPreviewHeight = 720;
    private int mImageFormat = ImageFormat.NV21;
    private SurfaceTexture mDummySurface;
    private Camera.PreviewCallback mPreviewListener;

    public MaCamera(Activity activity) {
        mActivity = activity;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * Opens the front camera when isFront is true, else the back camera; a device with one camera
     * opens that one.
     */
    public void open(int imageFormat, boolean isFront) {
        // Frees any camera opened before, so open can be called again, for example to switch the
        // facing.
        release();
        mImageFormat = imageFormat;
        int facing = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Stays 0 when no camera has the wanted facing.
        mCameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraId = i;
                break;
            }
        }
        mCamera = Camera.open(mCameraId);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(mImageFormat);
        // A null size, from an absent supported list, leaves the camera's own preview size in
        // place.
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(getCameraDisplayOrientation());
    }

    /**
     * Previews into a SurfaceTexture of its own, for callers that only use the frames.
     */
    public void start() throws IOException {
        if (mDummySurface == null) {
            // Created once and reused across starts until release.
            mDummySurface = new SurfaceTexture(0);
        }
        start(mDummySurface);
    }

    public void start(SurfaceTexture surfaceTexture) throws IOException {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewTexture(surfaceTexture);
        int[] size = getPreviewSize();
        // For example, 1280x720 in NV21 at 12 bits per pixel gives 1280*720*12/8 = 1382400 bytes
        // per buffer.
        int bufferSize = size[0] * size[1] * ImageFormat.getBitsPerPixel(mImageFormat) / 8;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            mCamera.addCallbackBuffer(new byte[bufferSize]);
        }
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        mCamera.startPreview();
    }

    public void registerCameraPreviewListener(Camera.PreviewCallback listener) {
        mPreviewListener = listener;
    }

    public void unRegisterCameraPreviewListener() {
        mPreviewListener = null;
    }

    public void release() {
        if (mCamera != null) {
            // The callback is removed before the preview stops, so no frame reaches the listener
            // after release.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mDummySurface != null) {
            mDummySurface.release();
            mDummySurface = null;
        }
    }

    /**
     * @return the size the camera previews at: [0] width, [1] height
     */
    public int[] getPreviewSize() {
        if (mCamera != null) {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            if (size != null) {
                return new int[]{size.width, size.height};
            }
        }
        // Before open, this is the wanted size from setPreviewSize, not a size the camera has
        // accepted.
        return new int[]{mPreviewWidth, mPreviewHeight};
    }

    /**
     * The rotation that shows the preview upright on the activity's display.
     */
    public int getCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // The front camera's image is mirrored, so its angle is inverted. For example, a front
        // camera with orientation 270 at display rotation 90 gives (360 - 0) % 360 = 0, while a
        // back camera with orientation 90 at rotation 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The supported size nearest to the wanted one, an exact match first.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of the width and height differences. For a wanted
                // 1280x720, 1280x960 (240) beats 1920x1080 (1000). A tie keeps the earlier size,
                // and an exact match at distance 0 cannot be beaten.
                int diff = Math.abs(size.width - mPreviewWidth) + Math.abs(size.height - mPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Read once into a local, so an unregister between the check and the call cannot lead
            // to a call on null.
            Camera.PreviewCallback listener = mPreviewListener;
            if (listener != null) {
                listener.onPreviewFrame(data, camera);
            } else {
                // Handing the buffer straight back keeps the three buffers circulating while no
                // one listens.
                camera.addCallbackBuffer(data);
            }
        }
    };
}
