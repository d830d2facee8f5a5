/*
 * Declares the native entry points of the engine and loads its libraries once, when the class is
 * first initialized. createEngine returns a long handle, and every other method takes that handle
 * as its first argument. FM2 keeps the handle in mFM2Core and calls these methods from both the
 * caller's thread and the engine thread.
 */
package com.elrerix.mengine.fm2;

import com.elrerix.mengine.utils.NativeLoad;

import java.nio.ByteBuffer;

public class FM2JNI {

    static{
            // Both libraries are loaded before NativeLoad.loadNativeLib runs. A failed load throws
            // UnsatisfiedLinkError out of class initialization, so no native method can be reached
            // without them.
            System.loadLibrary( "MKEngine" );
            System.loadLibrary( "MKEngineWrap" );

        NativeLoad.loadNativeLib();
    }
    public static native void updateSensorAngle(long EngineCore,float angleX, float angleY, float angleZ);

    public static native void addSearchPath(long EngineCore, String path);

    public static  native void setCameraMirror(long EngineCore,boolean isMirror);

    public static native void pushCameraData(long EngineCore,String scenename,ByteBuffer data, int nDataId);
    public static native void pushDetectData(long EngineCore,String scenename,ByteBuffer data, int nDataId);
    public static native void pushShareTextureId(long EngineCore,String scenename,int textureid,int textureWidth,int textureHeight);

    public static native  void updateIntensity(long EngineCore,String scenename,int type, float intensity);
    public static native  void adjustFaceValue(long EngineCore,String scenename,int type, float EyesLarge, float HeadBack, float Nose, float zyg);
    public static native  void updateSlimStrength(long EngineCore,String scenename,int type, float strength);
    public static native  void updateFaceBeautifySmooth(long EngineCore,String scenename,int type, float strength);

    public static native void updateEngine(long EngineCore);
    public static native void updatePetModelAction(long EngineCore,String scenename,String action);

    /**
     * FM2 passes its effectType as ID and Math.abs of it as Type, for both updateEffect and
     * addEffect.
     */
    public static native void updateEffect(long EngineCore,String scenename,String name, int ID, int Type);
    public static native void addEffect(long EngineCore,String scenename,String name, int ID, int Type);

    public static native void updateLatLng(long EngineCore,double Lat,double Lng);

    /**
     * FM2 treats a non-zero return value as the engine running.
     */
    public static native long createEngine();
    /**
     * FM2 calls this right after stopEngine and then sets its copy of the handle to 0.
     */
    public static native void destroyEngine(long EngineCore);

    public static native void startEngine(long EngineCore);
    public static native void stopEngine(long EngineCore);

    public static native void createLogicWinFM2(final long EngineCore,String scenename,final int tv_width,final int tv_height,final boolean isOutSteam,final boolean isMirror);
    public static native void destroyLogicWin(final long EngineCore,String scenename);
    /**
     * frameSpin is a float; FM2 passes integer angles, which widen implicitly.
     */
    public static native void setCameraDsp(final long EngineCore,String scenename,int frameFormat, int frameWidth, int frameHeight,float frameSpin);

    public static native void openTouchPoint(final long EngineCore,String scenename);
    public static native void setTouchPoint(final long EngineCore,String scenename,int touchID, float x ,float y);



    public static native void createTestNode(final long EngineCore, String scenename, String modelName, int modelType);



    public static native void pauseEngine(final long EngineCore);
    public static native void restoreEngine(final long EngineCore);

    /**
     * FM2 guards fetchSceneTextureId and fetchSceneDataFM2 with its isRunning check and returns 0
     * otherwise; fetchSceneData is called without that check.
     */
    public static native int fetchSceneData(final long EngineCore, String scenename, ByteBuffer memory);

    public static native int fetchSceneTextureId(final long EngineCore,String scenename);
    public static native int fetchSceneDataFM2(final long EngineCore,String scenename,ByteBuffer data);
    public static native void setOutSteamInterceptState(long EngineCore,String scenename,boolean isIntercept);

    public static native void clearEffectQueue(final long EngineCore,String scenename, int Type);
    public static native void clearEffect(final long EngineCore,String scenename,int type);
    /**
     * FM2 fills isRotateM90 with the negation of FM2Options.isFront and isHorizontalReversal with
     * the mirror flag. sourceTextureId is the converter's output, not the raw camera texture.
     */
    public static native void createShareTextureLogicWin2(final long EngineCore,String scenename,int sourceTextureId,int outTextureId,int width,int height,boolean isRotateM90,boolean isHorizontalReversal);
    public static native void directRender(final long EngineCore, String scenename);
    public static native void setOutputTexture(final long EngineCore,String scenename,int textureId,int textureWidth,int textureHeight);


}
