/*
 * Abstract presenter base that owns a camera wrapper, a lazily created render thread and an
 * optional texture-backed SurfaceTexture. openCamera opens the camera in NV21 and starts it either
 * plainly or into a SurfaceTexture. It then registers a preview callback that records the real
 * preview size, calls the runOnUiThread hook and passes each frame to the subclass's
 * onPreviewFrame, either at once or as a copy queued on the render thread. The screen aspect ratio
 * picks between 1280×720 and 1920×960 at construction. onPause cancels queued render work,
 * detachView frees the surface, the texture and the thread, and closeCamera releases the camera.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.MvpView;
import com.pribelor.elrerix.avatar.render.RenderUtil;
import com.pribelor.elrerix.avatar.gl.RenderThread;
import com.common.log.LogUtil;
import com.elrerix.mengine.wrap.MaCamera;
import com.prirara.basic.utils.ScreenUtil;

import java.io.IOException;
import java.util.Arrays;

public abstract class ICameraPresenter<T extends MvpView> extends BasePresenter<T> {
    /**
     * Texture modes for openCamera: NORMAL starts the camera plainly, OES starts it into a
     * SurfaceTexture; any other value opens the camera without starting it.
     */
    static final int CAMERA_NORMAL = 0;
    static final int CAMERA_OES = 1;

    protected static final boolean DEBUG = false;
    protected static final String TAG = ICameraPresenter.class.getSimpleName();
    private Handler mUIMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on first queueEvent and set back to null by releaseGLThread.
     */
    private RenderThread mGLThread;
    private MaCamera mCamera = null;
    /**
     * Set by the first preview frame; openCamera returns at once while it is true.
     */
    private boolean mIsOpenCamera;
    /**
     * Default preview size; each preview frame overwrites it with the size the camera reports.
     */
    private int mCameraWidth = 1280;
    private int mCameraHeight = 720;
    /**
     * Zero until the OES path generates a texture; detachView deletes it only when it is non-zero.
     */
    private int mTextureID;
    private SurfaceTexture mCameraSurface;
    /**
     * Latest frame copy made in the asynchronous path.
     */
    private byte[] mCameraData;
    private long time;
    private boolean isSpecialSize = false;

    public ICameraPresenter() {
        int height = ScreenUtil.getInstance(App.getInstance()).getScreenHeight();
        int width = ScreenUtil.getInstance(App.getInstance()).getScreenWidth();

        LogUtil.log("width:" + width + ";height:" + height + "; bbb:" + width / height);
        // Tall screens choose the wider preview: 1080×2340 gives 2.17 > 1.78, so 1920×960 is used;
        // 1080×1920 gives 1.777 and keeps 1280×720.
        if (1.0f * height / width > 1.78) {
            mCameraWidth = 1920;
            mCameraHeight = 960;
            isSpecialSize = true;
        }
    }

    int getCameraWidth() {
        return mCameraWidth;
    }

    int getCameraHeight() {
        return mCameraHeight;
    }

    int getCameraTextureID() {
        return mTextureID;
    }

    boolean isOpenCamera() {
        return mIsOpenCamera;
    }

    /**
     * 填充一个任务到渲染队列中
     */
    void queueEvent(Runnable task) {
        // A new thread is created whenever none exists, so a task queued after releaseGLThread
        // starts a fresh thread.
        if (mGLThread == null) {
            mGLThread = new RenderThread();
        }
        mGLThread.post(task);
    }

    /**
     * 发送一个任务到uiMainThread中执行
     */
    void queueUIMainEvent(Runnable task) {
        // On the main thread the task runs at once; from any other thread it is posted to the main
        // looper.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mUIMainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * closeCamera
     */
    void closeCamera() {
        // mIsOpenCamera is set only by the first preview frame, so an opened camera is released
        // whether or not a frame has arrived.
        if (mCamera != null) {
            mIsOpenCamera = false;

            if (mCamera != null) {
                // The preview listener is removed before the camera is released.
                mCamera.unRegisterCameraPreviewListener();
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * openCamera with CAMERA_NORMAL
     */
    void openCamera(boolean isBackCamera) {
        openCamera(CAMERA_NORMAL, isBackCamera);
    }

    /**
     * openCamera
     */
    void openCamera(int textureFormat, boolean isBackCamera) {
        openCamera(textureFormat, isBackCamera, false);
    }

    /**
     * OpenCamera
     *
     * @param isAsynCallback 是否异步回调
     */
    void openCamera(int textureFormat, boolean isBackCamera, final boolean isAsynCallback) {
        if (mIsOpenCamera) return;
        // The camera is created only when none exists and the view context is an Activity, with
        // the preview size chosen in the constructor.
        if (mCamera == null) {
            if (getIView().getViewContext() instanceof Activity) {
                mCamera = new MaCamera((Activity) getIView().getViewContext());

                if (isSpecialSize) {
                    mCamera.setPreviewSize(1920, 960);
                } else {
                    mCamera.setPreviewSize(1280, 720);//设置预览分辨率
                }
            }
        }
        // Every mode opens the camera in NV21 before any start call.
        mCamera.open(ImageFormat.NV21, isBackCamera);
        switch (textureFormat) {
            case CAMERA_NORMAL:
                try {
                    mCamera.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case CAMERA_OES:
                try {

                    // The texture is generated on the render thread while this thread waits on
                    // mLock until that task calls notifyAll. The task is posted under mLock, so its
                    // notifyAll cannot come before the wait.
                    if (isAsynCallback) {
                        synchronized (mLock) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mLock) {
                                    mTextureID = RenderUtil.genTexture();
                                    mCameraSurface = new SurfaceTexture(mTextureID);
                                    mLock.notifyAll();
                                }
                            }
                        });
                            try {
                                mLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The synchronous path creates the texture and surface on the calling
                        // thread.
                        mTextureID = RenderUtil.genTexture();
                        mCameraSurface = new SurfaceTexture(mTextureID);
                    }
                    // Preview frames go into the SurfaceTexture built on the texture just created.
                    mCamera.start(mCameraSurface);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        mCamera.registerCameraPreviewListener(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    mIsOpenCamera = true;
                    // The size is read back from the camera, so later getCameraWidth and
                    // getCameraHeight calls reflect the preview that is actually running.
                    mCameraWidth = mCamera.getPreviewSize()[0];
                    mCameraHeight = mCamera.getPreviewSize()[1];

                    runOnUiThread();
                    if (isAsynCallback) {
                        // The render thread gets its own copy, as the buffer goes back to the
                        // camera at once.
                        mCameraData = Arrays.copyOf(data, data.length);
                        queueEvent(new CameraRunnable(mCameraData));
                    } else {
                        // Without asynchronous callback, the subclass handles the buffer directly
                        // inside the camera callback.
                        ICameraPresenter.this.onPreviewFrame(data);
                    }
                } finally {
                    // The buffer goes back to the camera even if frame handling throws.
                    camera.addCallbackBuffer(data);
                }
            }
        });
    }

    /**
     * Returns 0 until the first preview frame has set mIsOpenCamera.
     */
    public int getCameraAngle() {
        return isOpenCamera() ? mCamera.getCameraDisplayOrientation() : 0;
    }

    /**
     * getCameraSurfaceTexture
     */
    SurfaceTexture getCameraSurface() {
        return mCameraSurface;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending render tasks are dropped on pause; the thread itself stays alive until detach.
        clearGLThreadTask();
    }

    void clearGLThreadTask() {
        if (mGLThread != null) {
            mGLThread.cancelAll();
        }
    }

    protected void releaseGLThread() {
        if (mGLThread != null) {
            mGLThread.quit();
            mGLThread = null;
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        // The surface is released before its texture is deleted, and the render thread quits last.
        if (mCameraSurface != null) {
            mCameraSurface.release();
            mCameraSurface = null;
        }

        if (mTextureID != 0) {
            RenderUtil.deleteTexture(mTextureID);
        }
        releaseGLThread();
    }

    private boolean isCameraRunning() {
        return mCamera != null && mIsOpenCamera;
    }

    /**
     * preview data
     * 相机输出结果
     */
    protected abstract void onPreviewFrame(byte[] data);

    /**
     * Hook called on each preview frame before the frame is handed on; the base version does
     * nothing.
     */
    protected void runOnUiThread() {
    }

    /**
     * Holds the frame copy made for this task, so later frames cannot replace the data it passes
     * on.
     */
    private class CameraRunnable implements Runnable {
        private byte[] cameraData;

        CameraRunnable(byte[] cameraData) {
            this.cameraData = cameraData;
        }

        @Override
        public void run() {
            // Records when frame handling started, just before the frame is passed on.
            time = System.currentTimeMillis();
            onPreviewFrame(cameraData);
        }
    }

    /**
     * Guards the wait in openCamera and the notifyAll from the render-thread task.
     */
    private final Object mLock = new Object();
    private Runnable mCallbackRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            time = System.currentTimeMillis();
            onPreviewFrame(mCameraData);
        }
    };
}
