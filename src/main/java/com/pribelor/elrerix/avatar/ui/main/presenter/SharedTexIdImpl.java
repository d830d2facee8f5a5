/*
 * Feeds camera preview frames through an avatar renderer and an FM2 engine that share GL textures.
 * On each frame the renderer uploads the camera bytes into its frame texture. The engine reads
 * that texture and renders into an output texture, which the renderer then draws. createEngine
 * only proceeds once the renderer's surface is ready. It makes the output texture on the GL thread
 * and builds the engine on the renderer's EGL context, so both sides can use the same texture ids.
 * The renderer is created on the GL thread in onResume and released there in detachView, and
 * photos are saved on an io thread before being shown on the main thread.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.graphics.Bitmap;
import android.util.Log;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.render.AvatarRenderer;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.util.StorageManager;
import com.elrerix.mengine.fm2.FM2;
import com.elrerix.mengine.fm2.FM2Options;
import com.prirara.basic.utils.AppUtil;
import com.prirara.basic.utils.ImageUtil;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Camera + AvatarRender + Engine. SharedTextureID.
 * 共享纹理方式
 */

public class SharedTexIdImpl extends BaseMainPresenterImpl {
    /**
     * Created on the GL thread the first time onResume finds it null, and set back to null in
     * detachView; the GL-thread tasks check it for null before use.
     */
    private AvatarRenderer mReaderHelper = null;                // AvatarRenderer

    private final Object mLock = new Object();

    /**
     * Texture the engine renders into and the renderer draws from; it stays 0 until the GL task in
     * createEngine has run, and getTextureID hands it to the base class.
     */
    private int mOutTexId = 0;
    /**
     * The renderer's frame texture, read once the engine has started and passed to the engine
     * again on every frame.
     */
    private int mInputTexId;

    /**
     * Set by switchCamera, then read and cleared by the next ready frame in onPreviewFrame.
     */
    private boolean mSwitchCameraFlag = false;
    @Override
    protected void onPreviewFrame(byte[] data) {
        long t = System.currentTimeMillis();
        super.onPreviewFrame(data);
        // Frames that arrive before the renderer exists or the engine is built get only the
        // base-class handling.
        if (mReaderHelper != null && getEngine() != null) {
            // The renderer is sized from the camera lazily, so the second isReady check lets this
            // same frame be drawn when the init succeeds.
            if (!mReaderHelper.isReady()) {
                mReaderHelper.initWithScale(getCameraWidth(), getCameraHeight(), 0f);
            }

            if (mReaderHelper.isReady()) {
                // skip the first frame after the camera was switched
                if(mSwitchCameraFlag){
                   mSwitchCameraFlag = false;
                   return;
                }
                // The order matters: upload this frame, point the engine at the input texture, run
                // the engine, then draw mOutTexId rotated by the camera angle, so the engine works
                // on the current frame's pixels.
                mReaderHelper.drawBytes(data);


                //send to engine texture id
                getEngine().updateInputTextureId(mInputTexId);

                long t_engine_start = System.currentTimeMillis();
                //now engage Engine!
                getEngine().updateEngine();
                //renderer to a texture, input to read and for recoder
                mReaderHelper.drawFrame(mOutTexId, getAngle());

                long t_cost = System.currentTimeMillis() - t;

                // Only texture output mode hands the frame on here, with null data; every other
                // mode does nothing at this point.
                switch (mOutState) {
                    case OUT_CODE_TEXTURE:
                        getFrameProcessTask(mOutState).process(null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected FM2 createEngine() {
        FM2 engine = null;

        // Without a bound surface there is no EGL context to share yet, so null is returned and no
        // engine is made.
        if (!mReaderHelper.isSurfaceReady()) {
            return engine;
        }

        // prepare the output texture on the GL thread and wait until it is done; the task is
        // posted under mLock, so its notifyAll cannot come before the wait
        synchronized (mLock) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mReaderHelper.initWithScale(getCameraWidth(), getCameraHeight(), 0f);
                mOutTexId = mReaderHelper.getOutputTexture();
                synchronized (mLock) {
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

        // Format 0 and running mode 1 are passed as given; the renderer's EGL context is what
        // makes its texture ids valid inside the engine.
        List<String> searchPaths = App.getInstance().getSearchPaths();
        FM2Options options = new FM2Options.Builder()
                .setInputImageFormat(0)
                .setInputImageWidth(getCameraWidth())
                .setInputImageHeight(getCameraHeight())
                .setInputImageAngle(getAngle())
                .setEngineRunningMode(1)
                .setEGLContext(mReaderHelper.getEglContext())
                .addSearchPath(searchPaths.toArray(new String[searchPaths.size()]))
                .build();

        engine = new FM2(options);
        engine.startEngine();

        // Links the scene to the renderer's input texture and to mOutTexId, which the wait above
        // guarantees has been set.
        mInputTexId = mReaderHelper.getFrameTextureId();
        engine.createShaderGLWin(SCENE_NAME, mInputTexId, mOutTexId);
        return engine;
    }

    @Override
    public void switchCamera() {
        // isFront is flipped before setCameraConf and openCamera, so both get the new facing and
        // the angle and size read for it.
        closeCamera();
        closeDetect();
        clearGLThreadTask();
        isFront = !isFront;
        mSwitchCameraFlag = true;
        mIsLoadComplete = true;
        if(getEngine() != null){
            getEngine().setCameraConf(SCENE_NAME,getCameraWidth(),getCameraHeight(),getAngle(),isFront);
        }
        openCamera(CAMERA_NORMAL, isFront, true);
    }

    @Override
    public void onResume() {
        // The camera reopens on every resume, but the renderer is only created when none exists.
        openCamera(CAMERA_NORMAL, isFront, true);

        if (mReaderHelper == null) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mReaderHelper = new AvatarRenderer();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void startRecord() {
        super.startRecord();
        FrameProcessor processor = getFrameProcessTask(mOutState);
        if (processor != null) {
            processor.start();
        }
    }

    @Override
    public void stopRecord() {
        FrameProcessor processor = getFrameProcessTask(mOutState);
        if (processor != null) {
            processor.stop();
        }
        super.stopRecord();
    }

    @Override
    protected void onGLWindowStateChange(final boolean attached) {
        // Runs on the GL thread. Attaching binds the renderer to the window surface at the current
        // view size; detaching only calls activate.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mReaderHelper != null) {
                    if (attached) {
                        mReaderHelper.bindSurface(mGLWindowSurface, mViewWidth, mViewHeight);
                    } else {
                        mReaderHelper.activate();
                    }
                }
            }
        });
    }

    @Override
    protected void onEngineStateChange(int state) {

    }

    @Override
    protected void restoreEngine() {
        getEngine().restoreEngine(SCENE_NAME);
    }

    @Override
    public void detachView() {
        super.detachView();
        Log.d("TAG", "detachView");
        // activate is called before release on the GL thread, and nulling the field lets the next
        // onResume build a fresh renderer.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mReaderHelper != null) {
                    mReaderHelper.activate();
                    mReaderHelper.release();
                    mReaderHelper = null;
                }
            }
        });
    }


    @Override
    public void takePicture(Bitmap src) {
        // The bitmap is saved on the io thread and recycled right after, so callers must not use
        // src after this call. The saved path then goes to showPhoto on the main thread.
        Observable.just(src)
                .map(new Func1<Bitmap, String>() {
                    @Override
                    public String call(Bitmap src) {
                        String dir = StorageManager.getInstance().getStorageDir();
                        String fileName = StorageManager.getInstance().createJpgFileName();
                        String imageFile = ImageUtil.saveBitmap(
                                getIView().getViewContext(),
                                src,
                                1,
                                dir,
                                fileName,
                                true);
                        src.recycle();
                        AppUtil.savePhotoToAlbum(getIView().getViewContext(), imageFile);
                        return imageFile;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        getIView().showPhoto(s);
                    }
                });

    }

    @Override
    protected EGLContext getEGLContext() {
        // Needs the renderer to exist; it dereferences mReaderHelper without a check.
        return mReaderHelper.getEglContext();
    }

    @Override
    protected int getTextureID() {
        return mOutTexId;
    }
}
