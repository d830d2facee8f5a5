/*
 * Feeds the camera's OES texture into an FM2 engine that shares an EGL context with an
 * AvatarRenderer, then draws the engine's output texture through that renderer. Renderer creation,
 * setup, output-texture lookup and release are queued with queueEvent, and the camera is opened
 * through queueUIMainEvent. When the GL window becomes available, the renderer is bound and
 * initialised and the camera opened. createEngine blocks on mLock until the queued task supplies
 * the output texture id. Each preview frame latches the camera image, runs the engine and draws,
 * skipping one draw after a camera switch.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.graphics.Bitmap;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.render.AvatarRenderer;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.util.StorageManager;
import com.elrerix.mengine.fm2.FM2;
import com.elrerix.mengine.fm2.FM2Options;
import com.prirara.basic.utils.ImageUtil;
import com.prirara.facetracker.TrackerManager;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 注入OES_ID异步合成，渲染器的操作都在GL线程中执行
 */
public class SharedOESTexIdAsynImpl extends BaseMainPresenterImpl {

    /**
     * Created and released only inside queueEvent tasks, so it stays null until the constructor's
     * task runs; this is why frame drawing and the window callback check it.
     */
    private AvatarRenderer mReaderHelper = null;
    private int mOutTexId;//合成输出的纹理ID
    /**
     * Handshake object: createEngine waits on it until the queued task has stored mOutTexId.
     */
    private final Object mLock = new Object();

    //切换相机时跳过一帧的绘制
    private int mSwitchCameraFlag = 0;
    private int mCurrentAngle;//当前纹理要显示的角度，在UI线程更新

    public SharedOESTexIdAsynImpl(){
        //在GL线程中创建渲染器
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mReaderHelper = new AvatarRenderer();
            }
        });

    }

    @Override
    public void switchCamera() {
        closeCamera();
        // The camera is closed and queued tasks cleared before isFront flips, so startCamera opens
        // the other facing.
        clearGLThreadTask();
        isFront = !isFront;
        startCamera();
        mIsLoadComplete = true;

        // One draw is skipped, and runOnUiThread pushes the new camera setup to the engine while
        // this stays above zero.
        mSwitchCameraFlag = 1;
    }

    @Override
    protected void onEngineStateChange(int state) {

    }

    @Override
    protected void runOnUiThread() {
        super.runOnUiThread();

        // Cached here because drawFrame reads this field rather than calling getAngle.
        mCurrentAngle = getAngle();
        if(mSwitchCameraFlag > 0){
            getEngine().setCameraConf(SCENE_NAME,getCameraWidth(),getCameraHeight(),getAngle(), isFront);
            // The tracker takes the complementary angle: a display angle of 90 gives 270.
            TrackerManager.getInstance().updateCameraAngle(360-getAngle());
        }
    }

    @Override
    protected void onPreviewFrame(byte [] data){
        long start = System.currentTimeMillis();
        super.onPreviewFrame(data);
        // Frames are ignored until the renderer, the engine and the camera surface all exist.
        if(mReaderHelper != null && getEngine() != null && getCameraSurface() != null) {
            // Latch the newest camera image into the OES texture before the engine reads it, and
            // let the engine compose into mOutTexId before the renderer draws that texture.
            getCameraSurface().updateTexImage();
            getEngine().updateOESInputData(getCameraTextureID());
            getEngine().updateEngine();
            if(mSwitchCameraFlag > 0){
                // With the flag at 1, this frame is composed but not drawn, and the next one is
                // drawn.
                mSwitchCameraFlag--;
            }else {
                mReaderHelper.drawFrame(mOutTexId,mCurrentAngle);
            }

            switch (mOutState) {
                case OUT_CODE_TEXTURE:
                    getFrameProcessTask(mOutState).process((byte[]) null);
                    break;
            }
        }

    }

    /**
     * 录制开始前的一些准备
     */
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
        // Only the texture output state is stopped here; in any other state neither the processor
        // nor super.stopRecord is touched.
        if(mOutState == OUT_CODE_TEXTURE) {

            FrameProcessor processor = getFrameProcessTask(mOutState);
            if (processor != null) {
                processor.stop();
            }
            super.stopRecord();
        }
    }

    @Override
    protected FM2 createEngine() {
        FM2 result = null;
        if(!mReaderHelper.isSurfaceReady()){
            return result;
        }
        //在GL线程中获取输出纹理ID，当前线程等待其完成
        synchronized (mLock){
        // The lock is already held while queuing, so the task can't reach notifyAll until wait has
        // released the lock, which rules out a missed wakeup. This must not run on the thread that
        // executes queued tasks, or that task could never run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mOutTexId = mReaderHelper.getOutputTexture();

                synchronized (mLock){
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

        {//创建与渲染器共享EGL上下文的引擎
            List<String> resources = App.getInstance().getSearchPaths();
            // Sharing the renderer's EGL context lets the engine read the camera texture and write
            // into mOutTexId.
            FM2Options options = new FM2Options.Builder()
                    .setInputImageFormat(0)
                    .setInputImageWidth(this.getCameraWidth())
                    .setInputImageHeight(this.getCameraHeight())
                    .setInputImageAngle(getAngle())
                    .setEngineRunningMode(1)
                    .setTextureModel(2)
                    .setEGLContext(mReaderHelper.getEglContext())
                    .addSearchPath(resources.toArray(new String[resources.size()]))
                    .build();
            result = new FM2(options);
            result.startEngine();
            result.createShaderGLWin(SCENE_NAME,getCameraTextureID(),mOutTexId);
       }
        return result;
    }

    /**
     * GL窗口状态变化时在GL线程中更新渲染器
     * @param state GL窗口是否可用
     */
    @Override
    protected void onGLWindowStateChange(boolean state) {

        final boolean available = state;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if(mReaderHelper != null) {
                    if (available) {
                        mReaderHelper.bindSurface(mGLWindowSurface, mViewWidth, mViewHeight);
                        //必须在GLThread线程运行
                        mReaderHelper.init(getCameraWidth(), getCameraHeight());
                        // The camera opens only after the renderer is bound and initialised, so
                        // the first frames find it ready.
                        startCamera();
                    } else {
                        mReaderHelper.activate();
                    }
                }
            }
        });
    }

    @Override
    protected void restoreEngine() {
        getEngine().restoreEngine(SCENE_NAME);
    }

    @Override
    public void onResume() {

        // Without a GL window, the camera waits for onGLWindowStateChange to open it.
        if(isHasGLWindow()) {
            startCamera();
        }
    }

    /**
     * 在UI线程中打开相机
     */
    private void startCamera(){

        queueUIMainEvent(new Runnable() {
            @Override
            public void run() {
                openCamera(CAMERA_OES, isFront , true);
            }
        });
    }


    @Override
    public void detachView() {
        super.detachView();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                if(mReaderHelper != null) {
                    // Released in a queued task after super.detachView, and nulled so that later
                    // frames skip drawing.
                    mReaderHelper.release();
                    mReaderHelper = null;
                }
            }
        });
    }

    @Override
    public void takePicture(final Bitmap src) {


        Observable.just(src)
                .map(new Func1<Bitmap, String>() {
                    @Override
                    public String call(Bitmap bitmap) {

                        // Saving runs on the io thread, and the bitmap is recycled only after it
                        // is written; the saved path is shown on the main thread.
                        String storePath = StorageManager.getInstance().getStorageDir();
                        String fileName = StorageManager.getInstance().createJpgFileName();
                        String fileAbsName = ImageUtil.saveBitmap(
                                getIView().getViewContext(),
                                src,1,storePath,fileName,true);
                        if(src != null) {
                            src.recycle();
                        }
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
    protected EGLContext getEGLContext() {
        return mReaderHelper.getEglContext();
    }

    @Override
    protected int getTextureID() {
        return mOutTexId;
    }
}
