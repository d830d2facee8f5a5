/*
 * Runs camera preview frames through a face-effect engine. onPreviewFrame mirrors front-camera
 * frames, copies each frame into a direct buffer, runs the face tracker on it and pushes the
 * tracker output into the engine under one scene name. The engine is created only after the GL
 * window is marked available, is paused in onPause and is destroyed in closeEngine. Effect loads
 * run one at a time through mIsLoadComplete under mCompleteLock: appends that arrive during a load
 * wait in a queue, and the engine's load callbacks start the next one. Applied effects are kept in
 * mEffectHistoryMap so they can be replayed onto a new engine, and subclasses supply the engine,
 * its restore step and the state hooks.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.effect.EffectCallbackAdapter;
import com.pribelor.elrerix.avatar.ui.main.processor.FrameProcessor;
import com.pribelor.elrerix.avatar.ui.main.processor.impl.JpegSaveProcessor;
import com.pribelor.elrerix.avatar.ui.main.processor.impl.MediaCodecProcessor;
import com.pribelor.elrerix.avatar.ui.main.processor.impl.VideoRecordProcessor;
import com.pribelor.elrerix.avatar.ui.main.view.EditView;
import com.pribelor.elrerix.avatar.util.SensorTracker;
import com.elrerix.mengine.fm2.FM2;
import com.elrerix.mengine.utils.YUVMirror;
import com.elrerix.mengine.wrap.MaFileUtil;
import com.prirara.facetracker.TrackerManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

public abstract class BaseMainPresenterImpl extends ICameraPresenter<EditView> {
    /**
     * Passed to the tracker both when detection starts and on every frame, so frames are read in
     * the same format the tracker was started with.
     */
    private static final int DETECT_TYPE_YUVN21 = 5;

    /**
     * Id used by the name-only switchEffect, so effects switched by name alone share one history
     * slot and replace each other there.
     */
    private static final int DEFAULT_RES_ID = 250;
    /**
     * Values of mOutState, set by takePicture, startRecord and stopRecord; the last three are also
     * the keys getFrameProcessTask builds processors for.
     */
    final static int OUT_CODE_NORMAL = 0;
    final static int OUT_CODE_PHOTO = 1;
    final static int OUT_CODE_VIDEO = 2;
    final static int OUT_CODE_TEXTURE = 3;
    /**
     * DEFAULT and STOP make runMKEngine create a new engine, PAUSE makes it restore the existing
     * one, and isEngineRunning requires RUNING.
     */
    final static int ENGINE_STATE_DEFAULT = 0;
    final static int ENGINE_STATE_RUNING = 1;
    final static int ENGINE_STATE_STOP = 2;
    final static int ENGINE_STATE_PAUSE = 3;
    /**
     * Every engine call targets this one scene, including effects, detection data, sensor angles
     * and pausing.
     */
    final static String SCENE_NAME = "scene_window";

    /**
     * Effects that are hidden (cleared from the engine but kept in history) when another effect
     * loads, and brought back when that effect is cleared for good.
     */
    private static final int[] EFFECT_DYNMAMIC_ADJUST_RES_ID = new int[]{-10, -2};
    /**
     * Ids that do not hide the dynamic effects; it includes those two ids, so loading a dynamic
     * effect never hides itself.
     */
    private static final int[] EFFECT_SKIP_ADJUST_RES_ID = new int[]{-10, -2, -8, -3};

    /**
     * Byte capacity of the direct buffer that receives the tracker output for each frame.
     */
    private static final int MAX_FACE_DATA_LENG = 4000;

    /**
     * Effect whose load was last started; the load callback reads it to push the effect's
     * intensity, smoothing and slim values to the view.
     */
    private EffectParam mCurrentEffect;

    /**
     * Latest switchEffect request, recorded even when the switch was refused because a load was
     * running; the load callbacks use it to replay that switch and then clear it.
     */
    private EffectParam mLastEffect;

    /**
     * Holds one NV21 frame of width*height*1.5 bytes, for example 1280x720 gives 1,382,400 bytes;
     * it is allocated on the first frame.
     */
    ByteBuffer mCameraDataBuffer;
    private ByteBuffer mFaceDataOut;
    /**
     * Scratch array with the same size, used only for front-camera frames.
     */
    private byte[] mFlipCameraData;
    boolean isFront = true;
    SurfaceTexture mGLWindowSurface;

    int mViewWidth, mViewHeight;
    private FM2 mEngine = null;

    private int mEngineState = ENGINE_STATE_DEFAULT;

    int mOutState = OUT_CODE_NORMAL;
    private SensorTracker mSensorUtil = null;

    /**
     * When true, onPreviewFrame skips face detection; it is set through setIsManualOpenDetect.
     */
    private boolean mIsManualCloseDetect = false;
    /**
     * 特效是否加载完成
     */
    boolean mIsLoadComplete = true;

    private final Object mCompleteLock = new Object();
    private boolean mGLWindowAvailable;

    private SparseArray<EffectParam> mEffectHistoryMap = new SparseArray<>();

    /**
     * Appends that arrive while a load is running; the completion and error callbacks each take
     * the oldest entry.
     */
    private List<EffectParam> mLoadEffectTaskList = new ArrayList<>();

    /**
     * 设置 MagicEngine 回调
     */
    private EffectCallbackAdapter mEffectListener = new EffectCallbackAdapter() {

        @Override
        public void onEffectLoadComplete(String sessionId) {
            // Runs under mCompleteLock, which also guards mIsLoadComplete, mCurrentEffect and
            // mLoadEffectTaskList. The load ends in every case; the values are read and a dropped
            // switch replayed only while mCurrentEffect is set (openEngine clears it). The lock is
            // reentrant, so the switchEffect and appendEffect calls below can take it again.
            synchronized (mCompleteLock) {
                mIsLoadComplete = true;
                if (mCurrentEffect != null) {
                    // These values are read back from the engine after the load, so the view's
                    // controls show what the loaded effect actually uses.
                    float value = mEngine.getIntensity(SCENE_NAME, mCurrentEffect.resId);
                    float valueFaceBf = mEngine.getFaceBeautifySmooth(SCENE_NAME, mCurrentEffect.resId);
                    float valueSlim = mEngine.getSlimStrength(SCENE_NAME, mCurrentEffect.resId);
                    getIView().setItemValue(mCurrentEffect.resId, value);
                    getIView().setItemScale(mCurrentEffect.resId, valueFaceBf);
                    getIView().setItemOffset(mCurrentEffect.resId, valueSlim);
                    // The replay runs only when the latest request names a different resource than
                    // the one just loaded. For example, while A loads, switchEffect(B) is refused;
                    // on completion B differs from A, so B is loaded next.
                    if (!TextUtils.isEmpty(mCurrentEffect.resName) && mLastEffect != null
                            && !TextUtils.isEmpty(mLastEffect.resName)
                            && !TextUtils.equals(mLastEffect.resName, mCurrentEffect.resName)) {
                        switchEffect(mLastEffect.resId, mLastEffect.resName);
                    }
                }
                // Only one queued append is started, because appendEffect sets mIsLoadComplete to
                // false; the rest wait for later callbacks.
                if (mLoadEffectTaskList.size() > 0) {
                    EffectParam effectParam = mLoadEffectTaskList.remove(0);
                    appendEffect(effectParam.resId, effectParam.resName);
                }
                mCompleteLock.notifyAll();
                // A replayed switchEffect has just set mLastEffect again, and clearing it here
                // keeps that switch from being replayed when its own load completes.
                mLastEffect = null;
            }
        }

        @Override
        public void onEffectLoadError(String sessionId) {
            // A failed load still marks loading as finished, so later requests are not blocked.
            // Unlike completion, any recorded switch with a name is replayed without comparing it
            // to the current effect.
            synchronized (mCompleteLock) {
                mIsLoadComplete = true;
                if (mLoadEffectTaskList.size() > 0) {
                    EffectParam effectParam = mLoadEffectTaskList.remove(0);
                    appendEffect(effectParam.resId, effectParam.resName);
                }
                if (mLastEffect != null && !TextUtils.isEmpty(mLastEffect.resName)) {
                    switchEffect(mLastEffect.resId, mLastEffect.resName);
                }
                mCompleteLock.notifyAll();
                mLastEffect = null;
            }
        }

    };

    /**
     * Copies the model out of assets to a file, then starts the tracker with the camera size and
     * rotation 360 minus getAngle: front 90 gives 270 and back 270 gives 90. A non-null
     * mFaceDataOut marks the detector as open for runOnUiThread and onPreviewFrame.
     */
    private void openDetect() {
        String moudlePath = MaFileUtil.copyFileFromAssets(getIView().getViewContext(), "facepp/megviifacepp_0_4_7_model");
        TrackerManager.getInstance().init(2);
        TrackerManager.getInstance().startDetect(App.getInstance(), moudlePath, getCameraWidth(), getCameraHeight(), DETECT_TYPE_YUVN21, 360 - getAngle());
        mFaceDataOut = ByteBuffer.allocateDirect(MAX_FACE_DATA_LENG);
        mFaceDataOut.rewind();
    }

    /**
     * Nulling the buffer stops per-frame detection and makes the next runOnUiThread reopen the
     * detector.
     */
    protected void closeDetect() {
        TrackerManager.getInstance().release();
        if (mFaceDataOut != null) {
            mFaceDataOut.clear();
            mFaceDataOut = null;
        }
    }

    /**
     * Camera angle: front 90, back 270. It is used by the tracker and by setCameraConf, while
     * frame processors get the opposite values.
     */
    int getAngle() {
        return isFront ? 90 : 270;
    }

    protected abstract void onEngineStateChange(int state);

    /**
     * Setting STOP lets a later runMKEngine build a new engine; the listener is detached before
     * the engine is destroyed.
     */
    private void stopMK() {
        if (mEngine != null) {
            mEngineState = ENGINE_STATE_STOP;
            mEngine.unEffectListener();
            mEngine.destroyEngine();
            mEngine = null;
        }
    }

    boolean isEngineRunning() {
        return mEngine != null && mEngineState == ENGINE_STATE_RUNING;

    }

    protected abstract void onGLWindowStateChange(boolean isVisible);

    /**
     * From DEFAULT or STOP it creates an engine and replays the history; from PAUSE it restores
     * the existing engine; from RUNING it only reports the state. If createEngine returns null,
     * the state goes back to DEFAULT so a later call retries, and resetEffect then does nothing
     * because appendEffect needs an engine.
     */
    private void runMKEngine() {
        switch (mEngineState) {
            case ENGINE_STATE_STOP:
            case ENGINE_STATE_DEFAULT:
                mEngineState = ENGINE_STATE_RUNING;
                mEngine = createEngine();
                if (mEngine != null) {
                    mEngine.setOnEffectListener(mEffectListener);
                } else {
                    mEngineState = ENGINE_STATE_DEFAULT;
                }
                if (getIView() != null) {
                    getIView().refresh();
                }
                resetEffect();
                break;
            case ENGINE_STATE_PAUSE:
                if (mEngine != null) {
                    mEngineState = ENGINE_STATE_RUNING;
                    restoreEngine();
                }
                break;
        }
        // The hook is called on every run, even when the state did not change.
        onEngineStateChange(mEngineState);
    }

    protected abstract void restoreEngine();

    protected abstract FM2 createEngine();

    /**
     * Does nothing until setGLWindowAvailable(true) has been called.
     */
    protected void startEngine() {
        if (mGLWindowAvailable) {
            runMKEngine();
        }
    }

    /**
     * Also reopens the detector after onPause or switchCamera has closed it.
     */
    @Override
    protected void runOnUiThread() {
        super.runOnUiThread();
        startEngine();
        if (mFaceDataOut == null) {
            openDetect();
        }
    }

    @Override
    protected void onPreviewFrame(byte[] data) {
        if (getEngine() != null) {
            if (mCameraDataBuffer == null) {
                mCameraDataBuffer = ByteBuffer.allocateDirect((int) (getCameraWidth() * getCameraHeight() * 1.5f));
            }
            long startGLRenderTime = System.currentTimeMillis();
            //传正摄像数据
            mCameraDataBuffer.rewind();
            if (isFront) {
                if (mFlipCameraData == null) {
                    mFlipCameraData = new byte[(int) (getCameraHeight() * getCameraWidth() * 1.5f)];
                }
                // Front frames are mirrored into the scratch array and then copied, so the engine
                // always gets frames with the same orientation.
                YUVMirror.yuv90Mirror(data, mFlipCameraData, getCameraWidth(), getCameraHeight());
                mCameraDataBuffer.put(mFlipCameraData);
            } else {
                mCameraDataBuffer.put(data);
            }
            // Detection is skipped when it is turned off by hand, when there is no engine, or
            // while the detector is closed. The tracker writes into mFaceDataOut and returns the
            // byte count, which is passed on to the engine.
            if (!mIsManualCloseDetect && mEngine != null && mFaceDataOut != null) {
                int size = TrackerManager.getInstance().detect(DETECT_TYPE_YUVN21, getCameraWidth(), getCameraHeight(), mCameraDataBuffer, mFaceDataOut);
                mEngine.pushDetectData(SCENE_NAME, mFaceDataOut, size);
            }
        }
    }

    private Map<String, FrameProcessor> mFrameProcessMap;

    /**
     * A saved photo's path goes to showPhoto, a video's to showVideo.
     */
    private FrameProcessor.ProcessFinishListener mDelegate = new FrameProcessor.ProcessFinishListener() {
        @Override
        public void onProcessFinish(FrameProcessor frameProcessor) {
            String savePath = frameProcessor.getOutputPath();
            if (frameProcessor instanceof JpegSaveProcessor) {
                getIView().showPhoto(savePath);
            } else if (frameProcessor instanceof MediaCodecProcessor
                    || frameProcessor instanceof VideoRecordProcessor) {
                getIView().showVideo(savePath);
            }
        }

    };

    /**
     * Builds at most one processor per output type, cached under the type's string, and
     * reconfigures it on every call with the current camera size, EGL context, texture id and
     * rotation. Callers must pass PHOTO, VIDEO or TEXTURE, since other values have no map entry.
     */
    FrameProcessor getFrameProcessTask(int type) {
        if (mFrameProcessMap == null) {
            mFrameProcessMap = new HashMap<>();
        }
        switch (type) {
            case OUT_CODE_PHOTO:
                if (!mFrameProcessMap.containsKey(String.valueOf(type))) {
                    JpegSaveProcessor jpegSaveProcessor = new JpegSaveProcessor(getIView().getViewContext());
                    mFrameProcessMap.put(String.valueOf(type), jpegSaveProcessor);
                }
                break;
            case OUT_CODE_VIDEO:
                if (!mFrameProcessMap.containsKey(String.valueOf(type))) {
                    MediaCodecProcessor mediaCodecProcessor = new MediaCodecProcessor(getIView().getViewContext());
                    mFrameProcessMap.put(String.valueOf(type), mediaCodecProcessor);
                }
                break;
            case OUT_CODE_TEXTURE:
                if (!mFrameProcessMap.containsKey(String.valueOf(type))) {
                    VideoRecordProcessor videoRecordProcessor = new VideoRecordProcessor(getIView().getViewContext());
                    mFrameProcessMap.put(String.valueOf(type), videoRecordProcessor);
                }
                break;
        }

        FrameProcessor frameProcessor = mFrameProcessMap.get(String.valueOf(type));
        frameProcessor.setListener(mDelegate);
        frameProcessor.setHeight(getCameraHeight());
        frameProcessor.setWidth(getCameraWidth());
        frameProcessor.setEglContext(getEGLContext());
        frameProcessor.setSessionId(getTextureID());
        // The opposite of getAngle: front 270, back 90.
        frameProcessor.setRotation(isFront ? 270 : 90);
        return frameProcessor;
    }

    /**
     * Returns null here; a subclass that renders into a shared context overrides it.
     */
    protected EGLContext getEGLContext() {
        return null;
    }

    public void stopSensor() {
        if (mSensorUtil != null) {
            mSensorUtil.stop();
            mSensorUtil = null;
        }
    }

    /**
     * Passing true turns detection off in onPreviewFrame.
     */
    public void setIsManualOpenDetect(boolean isOpen) {
        this.mIsManualCloseDetect = isOpen;
    }

    public void updatePetModelAction(String action) {
        getEngine().updatePetModelAction(SCENE_NAME, action);
    }

    private class EffectParam {
        String resName;
        int resId;
        boolean isShield = false;

        EffectParam(int resId, String resName) {
            this.resId = resId;
            this.resName = resName;
        }

    }

    /**
     * True for any effect kept in history, including hidden ones.
     */
    public boolean isSetupEffect(int resId) {
        return mEffectHistoryMap.get(resId) != null;
    }

    /**
     * A permanent clear first restores the hidden dynamic effects and then forgets this one. A
     * non-permanent clear only removes the effect from the engine and keeps its history entry for
     * later replay. Nothing happens unless the engine is running.
     */
    private void clearEffect(int resId, boolean isPermanent) {
        if (isEngineRunning()) {
            if (isPermanent) {
                restoreAdjustEffect(resId);
                mEffectHistoryMap.remove(resId);
            }
            mEngine.clearEffect(SCENE_NAME, resId);
        }
    }

    public void clearEffect(int resId) {
        clearEffect(resId, true);
    }

    public void clearAll() {
        int size = mEffectHistoryMap.size();
        // walk backwards, clearEffect removes entries from the map
        for (int i = size - 1; i >= 0; i--) {
            clearEffect(mEffectHistoryMap.keyAt(i));
        }
    }

    /**
     * Replays every remembered effect onto a new engine; the first starts loading and the rest
     * queue behind it.
     */
    private void resetEffect() {
        int size = mEffectHistoryMap.size();
        for (int i = 0; i < size; i++) {
            int key = mEffectHistoryMap.keyAt(i);
            EffectParam effectParam = mEffectHistoryMap.get(key);
            appendEffect(key, effectParam.resName);
        }
    }

    /**
     * Restored effects are appended with isClear false, so restoring them does not hide anything.
     * For example, if -10 was hidden by loading 250, clearing 250 re-appends -10.
     */
    private void restoreAdjustEffect(int resId) {
        if (isNeedAdjust(resId)) {
            for (int effect : EFFECT_DYNMAMIC_ADJUST_RES_ID) {
                EffectParam effectParam = mEffectHistoryMap.get(effect);
                if (effectParam != null && effectParam.isShield) {
                    appendEffect(effectParam.resId, effectParam.resName, false);
                    effectParam.isShield = false;
                }
            }
        }
    }

    /**
     * Ids -10, -2, -8 and -3 (the beauty panel's own) never hide other effects.
     */
    private boolean isNeedAdjust(int resId) {
        boolean isNeedAdjust = true;
        for (int skipId : EFFECT_SKIP_ADJUST_RES_ID) {
            if (resId == skipId) {
                isNeedAdjust = false;
            }
        }
        return isNeedAdjust;
    }

    /**
     * Each dynamic effect in history is marked hidden, removed from the engine but kept in
     * history, and selected in the view.
     */
    private void adjustEffect(int resId) {
        if (isNeedAdjust(resId)) {
            for (int resEffect : EFFECT_DYNMAMIC_ADJUST_RES_ID) {
                EffectParam effectParam = mEffectHistoryMap.get(resEffect);
                if (effectParam != null) {
                    effectParam.isShield = true;
                    clearEffect(effectParam.resId, false);
                    getIView().selectItem(effectParam.resId);
                }
            }
        }
    }

    public void switchEffect(String effectName) {
        switchEffect(DEFAULT_RES_ID, effectName);
    }

    /**
     * Unlike appendEffect, a switch is dropped rather than queued when the engine is not running
     * or a load is active; only mLastEffect keeps it for the load callbacks to replay.
     */
    public void switchEffect(int resId, String resName) {
        mLastEffect = new EffectParam(resId, resName);
        synchronized (mCompleteLock) {
            if (isEngineRunning() && mIsLoadComplete) {
                mIsLoadComplete = false;
                // The effect goes into history before its load finishes.
                mCurrentEffect = fetchCurrentEffect(resId, resName);
                adjustEffect(resId);
                mEngine.updateEffect(SCENE_NAME, resName, mCurrentEffect.resId);
            }
            mCompleteLock.notifyAll();
        }
    }

    /**
     * Reuses an existing entry for the id, which keeps its isShield flag, and updates its name, so
     * a repeated id replaces the earlier name.
     */
    private EffectParam fetchCurrentEffect(int resId, String resName) {
        EffectParam effectParam;
        if (mEffectHistoryMap.get(resId) == null) {
            effectParam = new EffectParam(resId, resName);
        } else {
            effectParam = mEffectHistoryMap.get(resId);
            effectParam.resName = resName;
        }
        mEffectHistoryMap.put(resId, effectParam);
        return effectParam;
    }

    /**
     * Needs only an engine, not the RUNING state, so a paused engine can also load effects. While
     * a load is active the request is queued and started later by a callback.
     */
    private void appendEffect(int resId, String resName, boolean isClear) {
        if (getEngine() != null) {
            synchronized (mCompleteLock) {
                if (mIsLoadComplete) {
                    mIsLoadComplete = false;
                    mCurrentEffect = fetchCurrentEffect(resId, resName);
                    if (isClear) {
                        adjustEffect(resId);
                    }
                    getEngine().updateEffect(SCENE_NAME, resName, resId);
                } else {
                    mLoadEffectTaskList.add(new EffectParam(resId, resName));
                }
                mCompleteLock.notifyAll();
            }
        }
    }

    public void appendEffect(int resId, String resName) {
        appendEffect(resId, resName, true);
    }

    /**
     * Sends device angles to the engine only while it is running; gravity readings are ignored.
     */
    public void openSensor() {
        if (getIView() != null) {
            //根据相机角度来控制其他效果跟随角度
            mSensorUtil = SensorTracker.getInstance();
            mSensorUtil.setAngleListener(new SensorTracker.AngleListener() {

                @Override
                public void onAngle(float roll, float pitch, float yaw) {
                    if (isEngineRunning()) {
                        mEngine.updateSensorAngle(roll, pitch, yaw);
                    }
                }

                @Override
                public void onGravity(float x, float y, float z) {

                }

            });
            SensorTracker.getInstance().start(getIView().getViewContext());
        }

    }

    /**
     * Only records the flag and notifies the subclass; startEngine acts on it.
     */
    public void setGLWindowAvailable(boolean isAvailable) {
        mGLWindowAvailable = isAvailable;
        onGLWindowStateChange(mGLWindowAvailable);
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera(isFront);
    }

    protected boolean isHasGLWindow() {
        return mGLWindowAvailable;
    }

    /**
     * Marking the engine PAUSE makes the next runMKEngine restore it instead of creating a new
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
        closeDetect();
        if (mEngine != null) {
            mEngine.pauseEngine(SCENE_NAME);
            mEngineState = ENGINE_STATE_PAUSE;
        }
    }

    /**
     * The engine is destroyed, which also detaches its listener, before the processors are
     * released and the map is emptied.
     */
    @Override
    public void detachView() {
        super.detachView();
        closeEngine();
        mGLWindowSurface = null;
        mEffectListener = null;
        if (mFrameProcessMap != null) {
            for (Map.Entry<String, FrameProcessor> map : mFrameProcessMap.entrySet()) {
                map.getValue().release();
            }
            mFrameProcessMap.clear();
        }
    }

    /**
     * Only switches mOutState to PHOTO; code that checks mOutState does the capture.
     */
    public void takePicture(Bitmap mediaCodecInputSurface) {
        mOutState = OUT_CODE_PHOTO;
    }

    protected int getTextureID() {
        return 0;
    }

    /**
     * MainPresenterImpl records through the VIDEO processor; other presenters use the TEXTURE
     * processor.
     */
    public void startRecord() {
        if (this instanceof MainPresenterImpl) {
            mOutState = OUT_CODE_VIDEO;
        } else {
            mOutState = OUT_CODE_TEXTURE;
        }
    }

    public void stopRecord() {
        mOutState = OUT_CODE_NORMAL;
    }

    public void openEngine() {
        openEngine(true);
    }

    /**
     * Clearing mCurrentEffect stops the next completion callback from pushing values or replaying
     * a switch for an earlier effect.
     */
    public void openEngine(boolean isFront) {
        this.isFront = isFront;
        mCurrentEffect = null;
        openCamera(isFront);
    }

    /**
     * The camera and detector are closed before the facing flag flips, so the reopen uses the new
     * facing. The load flag is forced to true so an interrupted load does not block new ones. The
     * engine gets the new size and angle, and the detector reopens on the next runOnUiThread.
     */
    public void switchCamera() {
        clearGLThreadTask();
        closeCamera();
        closeDetect();
        isFront = !isFront;
        openCamera(isFront);
        mIsLoadComplete = true;
        if (getEngine() != null) {
            getEngine().setCameraConf(SCENE_NAME, getCameraWidth(),
                    getCameraHeight(), getAngle(), isFront);
        }
    }

    /**
     * Only effects kept in history get an intensity change.
     */
    public void updateIntensity(int resId, float value) {
        if (isEngineRunning()) {
            if (isSetupEffect(resId)) {
                mEngine.updateIntensity(SCENE_NAME, resId, value);
            }
        }
    }

    /**
     * Applies the same value to all four face adjustment factors.
     */
    public void updateSlimStrength(int resId, float value) {
        if (isEngineRunning()) {
            mEngine.adjustFaceValue(SCENE_NAME, resId, value, value, value, value);
        }
    }

    public void updateSlimStrength(int resId, float slimStrengthRate,
                                   float slimEyeRate, float slimCheekRate, float shortenFaceRate) {
        if (isEngineRunning()) {
            mEngine.adjustFaceValue(SCENE_NAME, resId, slimStrengthRate, slimEyeRate,
                    slimCheekRate, shortenFaceRate);
        }
    }

    public void updateFaceBeautify(int resId, float value) {
        if (isEngineRunning()) {
            mEngine.updateFaceBeautifySmooth(SCENE_NAME, resId, value);
        }
    }

    /**
     * The engine starts here only if the camera is already open; otherwise the surface and size
     * are only stored.
     */
    public void setTextureViewParam(SurfaceTexture surface, int width, int height) {
        mGLWindowSurface = surface;
        mViewWidth = width;
        mViewHeight = height;
        if (isOpenCamera()) {
            runMKEngine();
        }
    }

    /**
     * Closes the camera and the detector before destroying the engine, so no frame reaches a
     * destroyed engine.
     */
    protected void closeEngine() {
        closeCamera();
        closeDetect();
        stopMK();
    }

    FM2 getEngine() {
        return mEngine;
    }
}
