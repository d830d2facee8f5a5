/*
 * Feeds the camera's OES texture into an FM2 engine that shares the AvatarRenderer's EGL context,
 * calling the renderer directly on whatever thread invokes these methods. createEngine prepares
 * the renderer and its output texture, then builds and starts the engine on a new thread and joins
 * that thread before returning. Each preview frame latches the camera image, runs the engine and
 * draws the output texture, skipping one draw after a camera switch. Photos are saved on an io
 * thread, added to the album and shown on the main thread.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.graphics.Bitmap;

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

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 注入OES_ID同步合成
 */
public class SharedOESTexIdImpl extends BaseMainPresenterImpl {

    /**
     * Created in the constructor and released and nulled in detachView; frame drawing checks it
     * for null.
     */
    private AvatarRenderer mReaderHelper = null;
    private int mOutTexId;//合成输出的纹理ID
    /**
     * Written by the worker thread in createEngine; thread.join makes that write visible to the
     * caller before it is returned.
     */
    private FM2 mEngine;
    private long lDeltaTime = 0;
    private int iFrameCount = 0;

    //切换相机时跳过第一帧的绘制
    private boolean mSwitchCameraFlag = false;


    public SharedOESTexIdImpl(){
        mReaderHelper = new AvatarRenderer();
    }

    @Override
    public void switchCamera() {
        closeCamera();
        closeDetect();

        // Set before the camera reopens, so the first frame from the new camera isn't drawn.
        mSwitchCameraFlag = true;
        isFront = !isFront;
        openCamera(CAMERA_OES, isFront);
        mIsLoadComplete = true;
        // When an engine exists, its camera settings are updated right away with the new facing
        // and angle.
        if(getEngine() != null) {
            getEngine().setCameraConf(SCENE_NAME,getCameraWidth(), getCameraHeight(), getAngle(),isFront);
        }
    }

    @Override
    protected void onEngineStateChange(int state) {

    }

    @Override
    protected void onPreviewFrame(byte [] data){
        long start = System.currentTimeMillis();
        super.onPreviewFrame(data);
        if(mReaderHelper != null && getEngine() != null) {
            // Order matters: latch the camera image into the OES texture, hand its id to the
            // engine, compose into mOutTexId, then draw.
            getCameraSurface().updateTexImage();
            getEngine().updateOESInputData(getCameraTextureID());
            getEngine().updateEngine();
            if(mSwitchCameraFlag){
                mSwitchCameraFlag = false;
            }else {
                mReaderHelper.drawFrame(mOutTexId,getAngle());
            }

            switch (mOutState) {
                // In state 3, the processor is called with a null byte array rather than pixel
                // data.
                case 3:
                    getFrameProcessTask(mOutState).process((byte[]) null);
                    break;
            }
        }

    }

    @Override
    protected FM2 createEngine() {
        // The renderer is sized and its output texture fetched first, because createShaderGLWin
        // needs mOutTexId as its target.
        mReaderHelper.initWithScale(this.getCameraWidth(),getCameraHeight(),getAngle());
        mOutTexId = mReaderHelper.getOutputTexture();
        // The engine is built with the renderer's EGL context on a new thread, and join blocks the
        // caller until that finishes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> resources = App.getInstance().getSearchPaths();
                FM2Options options = new FM2Options.Builder()
                        .setInputImageFormat(0)
                        .setInputImageWidth(getCameraWidth())
                        .setInputImageHeight(getCameraHeight())
                        .setInputImageAngle(getAngle())
                        .setEngineRunningMode(1)
                        .setTextureModel(2)
                        .setEGLContext(mReaderHelper.getEglContext())
                        .addSearchPath(resources.toArray(new String[resources.size()]))
                        .build();
                mEngine = new FM2(options);
                mEngine.startEngine();
                mEngine.createShaderGLWin(SCENE_NAME,getCameraTextureID(),mOutTexId);
            }
        });

        try {
            thread.start();
            //等待引擎创建完成
            thread.join();

        } catch (InterruptedException e) {
            // If interrupted before the worker finishes, mEngine may not be set yet and is
            // returned as it stands.
            e.printStackTrace();
        }
        return mEngine;
    }

    /**
     * GL窗口可用时绑定渲染器并打开相机
     * @param state GL窗口是否可用
     */
    @Override
    protected void onGLWindowStateChange(boolean state) {
        // Runs on the calling thread: an available window binds the renderer and opens the camera,
        // and otherwise the renderer is reactivated.
        if(mReaderHelper != null) {
            if (state) {
                mReaderHelper.bindSurface(mGLWindowSurface, mViewWidth, mViewHeight);
                openCamera(CAMERA_OES, isFront);
            } else {
                mReaderHelper.activate();
            }
        }
    }

    @Override
    protected void restoreEngine() {
        getEngine().restoreEngine(SCENE_NAME);
    }

    @Override
    public void onResume() {
        if(isHasGLWindow()) {
            // The camera reopens on resume only once a GL window exists.
            openCamera(CAMERA_OES, isFront);
        }
    }

    @Override
    public void detachView() {
        super.detachView();

        if(mReaderHelper != null) {
            mReaderHelper.release();
            mReaderHelper = null;
        }
    }

    @Override
    public void takePicture(final Bitmap src) {

        Observable.just(src)
                .map(new Func1<Bitmap, String>() {
                    @Override
                    public String call(Bitmap bitmap) {

                        String storePath = StorageManager.getInstance().getStorageDir();
                        String fileName = StorageManager.getInstance().createJpgFileName();
                        String fileAbsName = ImageUtil.saveBitmap(
                                getIView().getViewContext(),
                                src,1,storePath,fileName,true);

                        // The bitmap is recycled after it is written to disk, and then the saved
                        // file is added to the album.
                        src.recycle();
                        AppUtil.savePhotoToAlbum(getIView().getViewContext(),fileAbsName);
                        return fileAbsName;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        getIView().showPhoto(path);
                    }
                });
    }

    @Override
    public void startRecord() {
        super.startRecord();
        FrameProcessor processor = getFrameProcessTask(mOutState);
        if(processor != null){
            processor.start();
        }
    }

    @Override
    public void stopRecord() {
        // The processor is stopped before super.stopRecord, whatever the output state.
        FrameProcessor processor = getFrameProcessTask(mOutState);
        if(processor != null){
            processor.stop();
        }
        super.stopRecord();
    }



    @Override
    protected EGLContext getEGLContext() {
        return mReaderHelper.getEglContext();
    }

    @Override
    protected int getTextureID() {
        return mOutTexId;
    }
}
