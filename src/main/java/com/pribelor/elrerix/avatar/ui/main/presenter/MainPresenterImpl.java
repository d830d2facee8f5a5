/*
 * Feeds each camera preview frame into an FM2 engine. While a photo or video is being captured, it
 * copies the engine's composed frame back over the preview bytes and hands them to the
 * FrameProcessor for the current mOutState. takePicture and startRecord clear the intercept flag
 * and start that processor, and stopRecord sets the flag and stops it. A photo returns the state
 * to normal after one frame, and the intercept flag reaches the engine only when the engine
 * reports its running state.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.graphics.Bitmap;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.elrerix.mengine.fm2.FM2;
import com.elrerix.mengine.fm2.FM2Options;

import java.nio.ByteOrder;
import java.util.List;

/**
 * 注入相机预览数据
 */
public class MainPresenterImpl extends BaseMainPresenterImpl {

    /**
     * Read only in onEngineStateChange, so a change affects the engine only when a running-state
     * callback next arrives.
     */
    private boolean mIsInterceptOutSteam = true;

    @Override
    public void takePicture(Bitmap bitmap) {
        super.takePicture(bitmap);

        mIsInterceptOutSteam = false;
        // Runs after super.takePicture, so the processor is looked up with whatever mOutState that
        // call leaves.
        startProcess();
    }

    private void startProcess(){
        FrameProcessor processor = getFrameProcessTask(mOutState);
        // A state with no processor starts nothing.
        if(processor != null){
            processor.start();
        }
    }

    /**
     * 录制开始前的一些准备
     */
    @Override
    public void startRecord() {
        super.startRecord();

        if(isEngineRunning()) {
            mIsInterceptOutSteam = false;
        }
        startProcess();
    }

    @Override
    public void stopRecord() {
        if(isEngineRunning()) {
            mIsInterceptOutSteam = true;
        }
        // Stopping first means the processor is looked up with mOutState as it was before
        // super.stopRecord runs.
        stopProcess();

        super.stopRecord();
    }

    private void stopProcess(){
        FrameProcessor processor = getFrameProcessTask(mOutState);
        if(processor != null){
            processor.stop();
        }
    }

    @Override
    protected void onPreviewFrame(byte [] data){
        long start = System.currentTimeMillis();
        super.onPreviewFrame(data);
        if(getEngine() != null) {
            getEngine().pushCameraData(SCENE_NAME,mCameraDataBuffer,data.length);
            switch (mOutState) {
                case OUT_CODE_PHOTO:

                    getEngine().fetchSceneDataForTakePicture(SCENE_NAME,mCameraDataBuffer);
                    // Native order and a rewind to position 0 let get(data) copy exactly
                    // data.length bytes of composed output over the preview array; fewer remaining
                    // bytes would throw BufferUnderflowException.
                    mCameraDataBuffer.order(ByteOrder.nativeOrder());
                    mCameraDataBuffer.position(0);
                    mCameraDataBuffer.get(data);
                    decodeFrame(data);

                    // A photo takes a single frame, so the state returns to normal and
                    // interception resumes.
                    mOutState = OUT_CODE_NORMAL;
                    mIsInterceptOutSteam = true;
                    break;
                case OUT_CODE_VIDEO:

                    getEngine().fetchSceneDataFM2(SCENE_NAME,mCameraDataBuffer);
                    mCameraDataBuffer.order(ByteOrder.nativeOrder());
                    mCameraDataBuffer.position(0);
                    mCameraDataBuffer.get(data);
                    decodeFrame(data);

                    break;
            }
        }
    }

    private void decodeFrame(byte[] data){
        FrameProcessor processor = getFrameProcessTask(mOutState);

        // Frames that reach a processor which isn't running are dropped.
        if(processor.isRunning()) {
            processor.process(data);
        }
    }

    @Override
    protected FM2 createEngine() {
        List<String> resources = App.getInstance().getSearchPaths();
        FM2Options options = new FM2Options.Builder()
                .setInputImageWidth(getCameraWidth())
                .setInputImageHeight(getCameraHeight())
                .setInputImageAngle(getAngle())
                .addSearchPath(resources.toArray(new String[resources.size()]))
                .build();
        FM2 result = new FM2(options);
        // The engine is started before its GL window is created on the view surface, using the
        // view size and camera facing.
        result.startEngine();
        result.createGLWin(SCENE_NAME,
                mViewWidth,
                mViewHeight,
                mGLWindowSurface,true,isFront);
        return result;
    }

    @Override
    protected void onGLWindowStateChange(boolean available) {

    }

    @Override
    protected void restoreEngine() {
        getEngine().restoreEngine(SCENE_NAME,mGLWindowSurface);
    }

    @Override
    protected void onEngineStateChange(int state) {
        if(state == ENGINE_STATE_RUNING) {
            getEngine().setOutSteamInterceptState(SCENE_NAME, mIsInterceptOutSteam);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

}
