/*
 * Wraps one native engine handle behind a Java API that feeds camera frames, textures and effect
 * files into named scenes and reads results back. The constructor creates the native engine and
 * registers its search paths. startEngine builds an MKFM2EngineWrap with this object as its
 * listener, so the thread_startEngine, engineUpdate, thread_stopEngine and directRender callbacks
 * drive the native engine. Scene creation, effect loading and texture conversion are queued as
 * Runnables through pushCommand, while many setters call FM2JNI directly on the caller's thread.
 * isRunning gates most calls on the handle being non-zero, and FM2Parse is given each applied
 * effect path so its values can be read back.
 */
package com.elrerix.mengine.fm2;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.elrerix.mengine.wrap.MKEngineListener;
import com.elrerix.mengine.wrap.MKFM2EngineWrap;
import com.elrerix.mengine.wrap.MKYKMessageEvent;
import com.elrerix.mengine.yingke.OnEffectListener;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

/**
 *FM2引擎对外接口
 */
public class FM2 implements MKEngineListener{

    /**
     * Native engine handle from createEngine; zero means not yet created or already destroyed.
     * Volatile so that the zero written by thread_stopEngine is seen by threads that later call
     * isRunning.
     */
    private volatile long mFM2Core;
    /**
     * Created by startEngine and nulled by stopEngine or destroyEngine. Methods that call
     * pushCommand on it directly need startEngine to have run first, while queueEvent drops the
     * command when it is null.
     */
    private MKFM2EngineWrap mEngineWrap = null;
    /**
     * Shares mFM2Options, so it reads the input size and texture model from there; its output is
     * what getTextureId reports.
     */
    private FM2OESConvertMgr	mOESConvertMgr;
    /**
     * User listener, read on every forwarded callback so it can be swapped or cleared without
     * registering again with the engine.
     */
    private OnEffectListener mEffectListener = null;
    /**
     * Created and registered lazily on the engine thread by setOnEffectListener, and discarded by
     * unEffectListener.
     */
    private MKYKMessageEvent  mEffectListenerMgr;
    private FM2Options mFM2Options = null;
    private FM2Parse mFM2Parse;

    /**
     * getFaceBeautifySmooth divides the parsed level by the maximum and scales by 1 minus the
     * minimum; with these values a level of 10 maps to 1 and a level of 0 maps to 0.
     */
    private static final int FACE_BEAUTIFY_MIN_SMOOTH = 0;
    private static final int FACE_BEAUTIFY_MAX_SMOOTH = 10;

    /**
     * Monitor for mFetchLockCount: fetchSceneDataForTakePicture waits on it and engineUpdate
     * notifies it.
     */
    private final Object mFetchLock = new Object();
    private int mFetchLockCount = 0;
    /**
     * Set true by pauseEngine as soon as the pause is queued, and back to false only when a queued
     * createGLWin or restoreEngine command runs, so a second pause before then is ignored.
     */
    private boolean mIsPauseEngine = false;

    public FM2(FM2Options options) {
        this.mFM2Options = options;
        mOESConvertMgr = new FM2OESConvertMgr(mFM2Options);
        // createEngine must run before the search paths are added, because addSearchPath does
        // nothing until the handle is non-zero and it also needs mFM2Parse to exist.
        createEngine();
        // 添加初始路径
        if (options.mResourcePath != null && options.mResourcePath.size() > 0) {
            for (String resPath : options.mResourcePath) {
                addSearchPath(resPath);
            }
        }
    }


    //创建引擎
    private void createEngine() {
        mFM2Core = FM2JNI.createEngine();
        mFM2Parse = new FM2Parse();
    }

    //销毁引擎
    public void destroyEngine() {
        // Unlike stopEngine, this also releases the parser and drops both listeners, so no further
        // effect events reach the user.
        if (mEngineWrap != null) {
            mEngineWrap.destroy();
            mEngineWrap = null;
        }

        if (mFM2Parse != null) {
            mFM2Parse.release();
        }

        mEffectListener = null;
        mSelfEffectListener = null;
    }

    public void addSearchPath(String path) {
        // Does nothing before createEngine or after thread_stopEngine has cleared the handle;
        // otherwise the path is given to both FM2Parse and the native engine.
        if (isRunning()) {

            if(mFM2Parse != null){
                mFM2Parse.addSearchPath(path);
            }
            FM2JNI.addSearchPath(mFM2Core, path);
        }
    }

    //开启引擎
    public void startEngine() {
        startEngine(mFM2Options.mEGLContext);
    }

    //开启引擎
    private void startEngine(EGLContext context) {
        // Builds the wrapper only once; a second call is ignored until stopEngine or destroyEngine
        // clears it. Passing this to init makes this object the wrapper's MKEngineListener.
        if (mEngineWrap == null) {
            mEngineWrap = new MKFM2EngineWrap(mFM2Options.mEngineRunningMode);
            mEngineWrap.init(context, this);
            mEngineWrap.start();
        }

    }

    public void stopEngine() {
        if (mEngineWrap != null) {
            mEngineWrap.destroy();
            mEngineWrap = null;
        }
    }

    //特效事件监听类
    public void setOnEffectListener(OnEffectListener listener) {
        // The user listener is stored at once, but registration happens on the engine thread.
        // There the message manager is created on first use and registered with the handle only
        // once. It is given mSelfEffectListener rather than the user listener. If startEngine has
        // not run, queueEvent drops the command and nothing is registered.
        if (isRunning()) {
            mEffectListener = listener;
            final Runnable listenerR = new Runnable() {
                @Override
                public void run() {
                    if (mEffectListenerMgr == null) {
                        mEffectListenerMgr = new MKYKMessageEvent();
                    }
                    if (!mEffectListenerMgr.isRegister()) {
                        mEffectListenerMgr.register(mFM2Core);
                    }
                    mEffectListenerMgr.setOnEffectListener(mSelfEffectListener);
                }
            };
            queueEvent(listenerR);
        }
    }

    public void unEffectListener() {
        if (isRunning()) {
            // Clears the user listener immediately; the queued step unregisters the manager and
            // discards it, so a later setOnEffectListener creates and registers a new one.
            mEffectListener = null;
            final Runnable listenerR = new Runnable() {
                @Override
                public void run() {
                    if ((mEffectListenerMgr != null) && mEffectListenerMgr.isRegister()) {
                        mEffectListenerMgr.remove(mFM2Core);
                        mEffectListenerMgr = null;
                    }
                }
            };
            queueEvent(listenerR);
        }
    }

    //判断引擎是否在运行
    private boolean isRunning() {
        // Running only means createEngine returned a non-zero handle that stopEngine has not yet
        // destroyed.
        return mFM2Core != 0;
    }

    /**
     * Forwarder handed to the engine's message manager; every callback checks mEffectListener for
     * null because unEffectListener or destroyEngine may clear it at any time.
     */
    private OnEffectListener mSelfEffectListener = new OnEffectListener() {

        @Override
        public void onEffectLoadComplete(String sceneName) {
            if (mEffectListener != null) {
                mEffectListener.onEffectLoadComplete(sceneName);
            }
        }

        @Override
        public void onEffectLoadError(String sceneName) {
            if (mEffectListener != null) {
                mEffectListener.onEffectLoadError(sceneName);
            }
        }

        @Override
        public void onMessage(String sceneName, String message) {
            if (mEffectListener != null) {
                mEffectListener.onMessage(sceneName, message);
            }

        }

        @Override
        public void onAudio(String sceneName, String audioPath) {
            if (mEffectListener != null) {
                mEffectListener.onAudio(sceneName, audioPath);
            }
        }

        @Override
        public void onPersonActionMouthOpen(String sceneName, int personId, boolean open) {
            if (mEffectListener != null) {
                mEffectListener.onPersonActionMouthOpen(sceneName, personId, open);
            }
        }

        @Override
        public void onPersonActionEyeBlink(String sceneName, int personId, boolean open) {
            if (mEffectListener != null) {
                mEffectListener.onPersonActionEyeBlink(sceneName, personId, open);
            }
        }

        @Override
        public void onFaceDetectSize(String sceneName, int faceCount) {
            if (mEffectListener != null) {
                mEffectListener.onFaceDetectSize(sceneName, faceCount);
            }
        }

        @Override
        public void onEffectBoutPlayComplete(String sceneName) {
            if (mEffectListener != null) {
                mEffectListener.onEffectBoutPlayComplete(sceneName);
            }

        }

        @Override
        public void onEffectPlayComplete(String sceneName) {
            if (mEffectListener != null) {
                mEffectListener.onEffectPlayComplete(sceneName);
            }
        }

        @Override
        public void onTouchTriggered(String sceneName, int touchID, String triggerID) {
            if (mEffectListener != null) {
                mEffectListener.onTouchTriggered(sceneName, touchID, triggerID);
            }
        }
    };

    /**
     * 创建EGL资源并且将绘制的数据渲染到指定的surfaceTexture中
     *
     * @param sceneName      逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     */
    public void createGLWin(final String sceneName, final int tv_width, final int tv_height, final SurfaceTexture tv_surTexture, final boolean isOutSteam, final boolean isMirror) {
        // Queued on the engine thread. It first binds the SurfaceTexture as the scene's GL target,
        // then describes the camera input from mFM2Options, then creates the logic window. Running
        // it also ends a pause. mEngineWrap is dereferenced here, so startEngine must have been
        // called.
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                mEngineWrap.getWrapContext().createGLScene(sceneName, tv_surTexture);
                FM2JNI.setCameraDsp(mFM2Core, sceneName, mFM2Options.mInputImageFormat, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight, mFM2Options.mInputImageAngle);
                FM2JNI.createLogicWinFM2(mFM2Core, sceneName, tv_width, tv_height, isOutSteam, isMirror);
                mIsPauseEngine = false;
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }

    public void setCameraConf(final String sceneName, final int inputImageWidth, final int inputImageHeight, final int inputImageAngle, final boolean isMirror) {
        // Records the new size, angle and mirror flag in the shared options, so later queued scene
        // creation and texture conversion use them. It sends the camera description at once on
        // this thread, then asks the wrapper to update its render thread.
        setCameraDsp(sceneName, inputImageWidth, inputImageHeight, inputImageAngle);
        if (mFM2Options != null) {
            mFM2Options.isMirror = isMirror;
        }
        updateEngine();
    }


    /**
     * 设置每一张投入引擎识别的图像的尺寸和旋转角度，格式固定为0。
     *
     * @param inputImageWidth  每一帧视频流的宽度
     * @param inputImageHeight 每一帧视频流的高度
     * @param inputImageAngle  每一帧视频流的旋转角度
     */
    private void setCameraDsp(final String sceneName, final int inputImageWidth, final int inputImageHeight, final int inputImageAngle) {
        if (mFM2Options != null) {
            mFM2Options.mInputImageAngle = inputImageAngle;
            mFM2Options.mInputImageWidth = inputImageWidth;
            mFM2Options.mInputImageHeight = inputImageHeight;
        }
        // The format is always sent as 0 here, whereas createGLWin and createShaderGLWin send
        // mFM2Options.mInputImageFormat.
        FM2JNI.setCameraDsp(mFM2Core, sceneName, 0, inputImageWidth, inputImageHeight, inputImageAngle);
    }

    /**
     * 在共享的EGL上下文中创建离屏逻辑窗口，输入纹理先经过转换再交给引擎。
     *
     * @param sceneName    逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     * @param textureId    输入纹理
     * @param outPutTextureId 输出纹理
     */
    public void createShaderGLWin(final String sceneName, final int textureId, final int outPutTextureId) {
        // Requires the wrapper to have been started with a shared EGL context; otherwise it throws
        // NullPointerException on the caller's thread instead of queuing anything.
        if (!mEngineWrap.isShareEGLContext()) {
            throw new NullPointerException("Created failed！ Not find EGLContext.");
        }
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                mEngineWrap.getWrapContext().createGLSceneOff(sceneName, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight);
                FM2JNI.setCameraDsp(mFM2Core, sceneName, mFM2Options.mInputImageFormat, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight, mFM2Options.mInputImageAngle);

                // The input is first flipped or converted from OES according to mTextureModel, and
                // the converted texture, not textureId, is what the native window reads. !isFront
                // is passed as the isRotateM90 argument and isMirror as isHorizontalReversal.
                int inputTextureId = mOESConvertMgr.convert(textureId, mFM2Options.isMirror);
                FM2JNI.createShareTextureLogicWin2(mFM2Core, sceneName, inputTextureId, outPutTextureId, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight, !mFM2Options.isFront, mFM2Options.isMirror);
            }

        };
        mEngineWrap.pushCommand(logicWinR);
    }

    /**
     * 将数据重新更新到逻辑窗口中
     */
    public void updateInputTextureId(final int texId) {
        // Re-runs the conversion on the engine thread for a new input texture. The returned id is
        // discarded; callers get the converter's FBO texture through getTextureId.
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                mOESConvertMgr.convert(texId, mFM2Options.isMirror);
            }

        };
        mEngineWrap.pushCommand(logicWinR);
    }

    public void updateOESInputData(final int texID) {
        // Same queued conversion as updateInputTextureId; which conversion runs depends on
        // mTextureModel, not on this method's name.
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                mOESConvertMgr.convert(texID, mFM2Options.isMirror);
            }

        };
        mEngineWrap.pushCommand(logicWinR);
    }

    public void setOutputTexture(final String scenename,final int textureId,final int width,final int height){
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {

                FM2JNI.setOutputTexture(mFM2Core,scenename,textureId,width,height);
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }

    /**
     * 获取转换后的FBO纹理
     */
    public int getTextureId() {
        // Returns 0 until the converter's helper exists; a call made before any conversion creates
        // the helper and still returns 0.
        return mOESConvertMgr.getFboTextureId();
    }

	/**
	 * 检测数据推送到引擎，主要是指人脸数据。
	 * @param data 人脸数据
	 * @param type 数据类型
    	 */
	public void pushDetectData(String sceneName, ByteBuffer data, int type) {
        // Goes straight to the native engine on the caller's thread, without the isRunning check.
        FM2JNI.pushDetectData(mFM2Core, sceneName, data, type);
	}
	
	/**
	 * Camera采集数据推送到引擎
	 * @param data      一帧图片数据
	 */
	public void pushCameraData(String sceneName, ByteBuffer data, int type) {
        FM2JNI.pushCameraData(mFM2Core, sceneName, data, type);
	}
	
	/**
	 * Camera产生的texture传到算法引擎
	 * 
	 * @param type	采集到的纹理	
	 */
	public void pushCameraData(String sceneName, int type) {
        // type is sent as the texture id, together with the width and height held in mFM2Options.
        FM2JNI.pushShareTextureId(mFM2Core, sceneName, type, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight);
	}



    /**
     * 打开指定Touch点监听
     * @param sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     */
    public void openTouchPoint(String sceneName) {
        FM2JNI.openTouchPoint(mFM2Core, sceneName);
    }

    /**
     * 指定Touch点更新指定位置
     * @param sceneName 逻辑窗口的唯一标识，逻辑窗口是FM2对一个渲染过程的抽象
     * @param touchID 对应贴图中的touchID
     * @param x X坐标
     * @param y Y坐标
     */
    public void setTouchPoint(String sceneName, int touchID, float x, float y) {
        FM2JNI.setTouchPoint(mFM2Core, sceneName, touchID, x, y);
    }

    /**
     * 更新地理位置。
     * @param lat 现实的纬度
     * @param lng 现实的经度
     */
    public void updateLatLng(double lat, double lng) {
        FM2JNI.updateLatLng(mFM2Core, lat, lng);
    }


    public void updateEffect(final String scenename, final String effectPath, final int effectType) {
        if (isRunning()) {
            final Runnable effectCommand = new Runnable() {
                @Override
                public void run() {
                    // The parser records the effect first so getIntensity and the other getters
                    // can read it. effectType is then passed as the ID and, through Math.abs, as
                    // the Type; for example, -3 gives ID -3 and Type 3.
                    mFM2Parse.parse(scenename,effectType,effectPath);
                    FM2JNI.updateEffect(mFM2Core, scenename, effectPath, effectType, Math.abs(effectType));
                }
            };
            mEngineWrap.pushCommand(effectCommand);
        }
    }

    public void appendEffect(final String sceneName, final String effectPath, final int effectType) {
        if (isRunning()) {
            final Runnable effectCommand = new Runnable() {
                @Override
                public void run() {
                    // Same ID and Type mapping as updateEffect, but the effect is added instead of
                    // replacing the current one.
                    mFM2Parse.parse(sceneName,effectType,effectPath);
                    FM2JNI.addEffect(mFM2Core, sceneName, effectPath, effectType, Math.abs(effectType));
                }
            };
            mEngineWrap.pushCommand(effectCommand);
        }
    }

    public void clearEffectQueue(final String sceneName, final int effectType) {
        if (isRunning()) {
            final Runnable effectCommand = new Runnable() {
                @Override
                public void run() {
                    // Queued on the engine thread, whereas clearEffect calls the native method
                    // directly on the caller's thread with no isRunning check.
                    FM2JNI.clearEffectQueue(mFM2Core, sceneName, effectType);
                }
            };
            mEngineWrap.pushCommand(effectCommand);
        }
    }

    public void clearEffect(String sceneName, int effectType) {
        FM2JNI.clearEffect(mFM2Core, sceneName, effectType);
    }


    /***
     *  更新贴图的强度。
     * 
     * @param  sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     * @param  type     贴图类型
     * @param  intensity 强度
     */
    public void updateIntensity(String sceneName, int type, float intensity) {
        if (isRunning()) {
            FM2JNI.updateIntensity(mFM2Core, sceneName,  type, intensity);
        }
    }


    /**
     *恢复引擎，使用指定的SurfaceTexture重建逻辑窗口的EGL资源。
     * @param sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     * @param tv_surTexture 渲染目标
     */
    public void restoreEngine(final String sceneName, final SurfaceTexture tv_surTexture) {
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                // Rebuilds the on-screen GL scene on the given surface before restoring the native
                // engine. It also clears the pause flag so pauseEngine works again.
                mEngineWrap.getWrapContext().createGLScene(sceneName, tv_surTexture);
                FM2JNI.restoreEngine(mFM2Core);
                mIsPauseEngine = false;
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }

    /**
     * 恢复引擎
     * @param sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     */
    public void restoreEngine(final String sceneName) {
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                // Off-screen variant that recreates the scene at the configured input size instead
                // of on a surface.
                mEngineWrap.getWrapContext().createGLSceneOff(sceneName, mFM2Options.mInputImageWidth, mFM2Options.mInputImageHeight);
                FM2JNI.restoreEngine(mFM2Core);
                mIsPauseEngine = false;
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }

    /**
     * 暂停FM2引擎的渲染，销毁指定名称逻辑窗口的EGL资源
     *
     * @param sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     */
    public void pauseEngine(final String sceneName) {
        // Ignored for an empty name, a missing handle or an engine already paused, so a duplicate
        // pause queues nothing. The flag is set on the caller's thread right after queuing, before
        // the GL scene is actually destroyed.
        if (TextUtils.isEmpty(sceneName)||!isRunning() || mIsPauseEngine) {
            return;
        }
        final Runnable pauseWin = new Runnable() {
            @Override
            public void run() {
                mEngineWrap.getWrapContext().destroyGLScene(sceneName);
                FM2JNI.pauseEngine(mFM2Core);
            }
        };
        mEngineWrap.pushCommand(pauseWin);
        mIsPauseEngine = true;
    }

    /**
     * 判断引擎是否暂停
     */
    public boolean isPauseEngine(){
        return mIsPauseEngine;
    }

    public float getIntensity(String sceneName, int effectType) {
        return mFM2Parse != null?mFM2Parse.getIntensity(sceneName, effectType):0;
    }

    public float getSlimStrength(String sceneName, int adjustType) {
        // Returns 1 minus the parsed adjustment, matching the 1 - x inversion that adjustFaceValue
        // applies on the way in. Returns 0 when no parser exists.
        return mFM2Parse != null?(1-mFM2Parse.getAdjust(sceneName,adjustType)):0;
    }

    public void adjustFaceValue(String sceneName, int type, float intensity, float headBack, float nose, float zyg) {
        if (isRunning()) {
            // Each value is inverted before sending: an intensity of 0.3 is sent as 0.7, and 1 is
            // sent as 0.
            FM2JNI.adjustFaceValue(mFM2Core, sceneName, type, (1 - intensity), (1 - headBack), (1 - nose), (1 - zyg));
        }
    }

    /***
     *  更新瘦脸强度。
     * 
     * @param  sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     * @param  adjustType     调整类型  
	 * @param  strength 强度
	 */
	public void updateSlimStrength(String sceneName,int adjustType, float strength) {
        if (isRunning()) {
            // Unlike adjustFaceValue, the strength is sent unchanged.
            FM2JNI.updateSlimStrength(mFM2Core, sceneName, adjustType, strength);
        }
	}

    /**
     * 美肤，美白本来就不是一个连续的强度set，所以统一称为smooth
     * @param  sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     *@param type 美肤type
     *@return float 美肤设置 smooth
     */
    public float getFaceBeautifySmooth(String sceneName, int type){
        // Returns 0f when no parser exists.
        return mFM2Parse!=null?(mFM2Parse.getFaceBeautifySmooth(sceneName,type)/FACE_BEAUTIFY_MAX_SMOOTH)*(1-FACE_BEAUTIFY_MIN_SMOOTH):0f;
    }

    /**
     * 设置美肤，美白程度
     * @param  sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     *@param type 美肤type
     *@param smooth 设置 smooth
     */
    public void updateFaceBeautifySmooth(String sceneName,int type,float smooth) {
        if (isRunning()) {
            FM2JNI.updateFaceBeautifySmooth(mFM2Core, sceneName, type, smooth);
        }
    }

    /**
     * 设置输出截断状态
     *
     * @param sceneName 逻辑窗口的唯一标识。逻辑窗口是FM2对一个渲染过程的抽象
     * @param flag 控制标志位
     */
    public void setOutSteamInterceptState(final String sceneName, final boolean flag) {
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                FM2JNI.setOutSteamInterceptState(mFM2Core, sceneName, flag);
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }


	/**
	 * 更新手机传感器角度
	 */
	public void updateSensorAngle(float x, float y, float z) {
        FM2JNI.updateSensorAngle(mFM2Core, x, y, z);
    }

    /**
     * 调用该方法可以手动更新下引擎。
     */
    public void updateEngine() {
        if (mEngineWrap != null) {
            // No-op before startEngine; otherwise asks the wrapper to update its render thread.
            mEngineWrap.updateRenderThread();
        }
    }


    public void updatePetModelAction(final String sceneName, final String action) {
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                FM2JNI.updatePetModelAction(mFM2Core, sceneName, action);
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }


    public void createTestNode(final String scenename, final String modelName, final int modelType) {
        final Runnable logicWinR = new Runnable() {
            @Override
            public void run() {
                FM2JNI.createTestNode(mFM2Core, scenename, modelName, modelType);
            }
        };
        mEngineWrap.pushCommand(logicWinR);
    }

	
	public int fetchSceneData(String scenename, ByteBuffer readBuffer) {
        // No isRunning check here, unlike fetchSceneDataFM2 and fetchSceneTextureId, which return
        // 0 when there is no handle.
        return FM2JNI.fetchSceneData(mFM2Core, scenename, readBuffer);
	}

    public int fetchSceneTextureId(String scenename) {
        return isRunning()?FM2JNI.fetchSceneTextureId(mFM2Core, scenename):0;
    }

    /**
     * 等待引擎再更新三帧后读取场景数据
     */
    public void fetchSceneDataForTakePicture(String scenename, ByteBuffer readBuffer) {
        // Resetting the count to 0 while holding the monitor makes engineUpdate notify on its
        // third increment after this call. wait releases the lock so engineUpdate can take it, and
        // the caller blocks until then. If interrupted, the stack trace is printed and no data is
        // read.
        synchronized (mFetchLock){
            this.mFetchLockCount = 0;
            try {
                mFetchLock.wait();
                FM2JNI.fetchSceneDataFM2(mFM2Core, scenename, readBuffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public void queueEvent(Runnable runnable){
	    // Unlike the methods that call mEngineWrap.pushCommand directly, this drops the command
	    // when no wrapper exists.
	    if(mEngineWrap!=null){
	        mEngineWrap.pushCommand(runnable);
        }
    }

	/**
	 * 读取场景数据
	 *
	 * @param readBuffer RGBA数据
	 * @return 引擎未运行时返回0
	 */
	public int fetchSceneDataFM2(String scenename, ByteBuffer readBuffer) {
        return isRunning()?FM2JNI.fetchSceneDataFM2(mFM2Core, scenename, readBuffer):0;
	}

    @Override
    public void thread_startEngine() {
        // Starts the native engine only when the handle exists.
        if (isRunning()) {
            FM2JNI.startEngine(mFM2Core);
        }

    }

    @Override
    public void thread_stopEngine() {
        if (isRunning()) {
            FM2JNI.stopEngine(mFM2Core);
            // Stops and then destroys the native engine on the engine thread; the handle is dropped
            // with it, so later calls find the engine not running.
            FM2JNI.destroyEngine(mFM2Core);
            mFM2Core = 0;
        }

    }

    @Override
    public void engineUpdate() {
        if (isRunning()) {
            // The count is never negative here, so it keeps rising every frame; waiters are woken
            // only when it reaches exactly 3 after a reset. It is counted under the lock, so a
            // reset is not overwritten.
            synchronized (mFetchLock){
                if(mFetchLockCount>=0){
                    mFetchLockCount++;
                    if(mFetchLockCount==3){
                        mFetchLock.notifyAll();
                    }
                }
            }
            FM2JNI.updateEngine(mFM2Core);
        }

    }

    @Override
    public void directRender(String sceneName) {
        if (isRunning()) {
            // Renders the named scene directly, only while the handle exists.
            FM2JNI.directRender(mFM2Core, sceneName);
        }
    }
}
