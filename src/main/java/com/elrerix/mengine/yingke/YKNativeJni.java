/*
 * Declares the native rendering-engine interface and loads the same two libraries as
 * MaCameraDataDetectNativeJni. createEngine returns a handle that every other method here takes as
 * its first argument, and most calls also take a string key, the same parameter the createLogic
 * methods and destroyLogicWin take. Camera frames, detection data, sensor angles, location and
 * effect settings all pass through these declarations into native code, and the class keeps no
 * fields of its own.
 */
package com.elrerix.mengine.yingke;

import com.elrerix.mengine.entity.LanmarkList;
import com.elrerix.mengine.entity.MKHeadEntity;
import com.sensetime.stmobile.d;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class YKNativeJni {

        static {
            // If MaCameraDataDetectNativeJni already loaded these names in the same class loader,
            // System.loadLibrary ignores the repeat calls.
            System.loadLibrary("MKEngine");
            System.loadLibrary("MKEngineWrap");
        }

        public static native long createEngine();

        public static native void startEngine(long ptr, int value);

        /**
         * This and createLogicWinFullYK take a window type and a background type, while the Nor,
         * Separation Nor and FBO variants take source width, height and texture type instead;
         * isOES is an int in every variant, while useFBO and useTexture are booleans.
         */
        public static native void createLogicWinYK(long ptr, String key,
                                                 int winType, int isOES, int srcTexId, int bg_type, boolean useFBO, boolean useTexture);

        public static native void createLogicWinFullYK(long ptr, String key,
                                                 int winType, int isOES, int srcTexId, int bg_type, boolean useFBO, boolean useTexture);

        public static native void createLogicNorWinYK(long ptr, String key,
                                                 int srcWidth, int srcHeight, int srcTexId, int srcTexType, int isOES, boolean useFBO, boolean useTexture);

        public static native void createSeparationLogicNorWinYK(long ptr, String key,
                                                 int srcWidth, int srcHeight, int srcTexId, int srcTexType, int isOES, boolean useFBO, boolean useTexture);

        /**
         * Only this variant adds useAlphaChannel, as its last argument.
         */
        public static native void createSeparationLogicOffWin(long ptr, String key,
                                                 int winType, int isOES, int srcTexId, int bg_type, boolean useFBO, boolean useTexture,boolean useAlphaChannel);

        public static native void createLogicWinYKFBO(long ptr, String key,
                                                 int srcWidth, int srcHeight, int srcTexId, int srcTexType, int isOES, boolean useFBO, boolean useTexture);

        public static native void destroyLogicWin(long ptr, String key);

        public static native void addSearchPath(long ptr, String srcPath);

        public static native int getTextureId(long ptr, String key);

        /**
         * rotate, flip_x and flip_y are passed through as given.
         */
        public static native void setBackgroundTextureId(long ptr, String key, int rotate, int flip_x, int flip_y);

        public static native void updateEffectRes(long ptr);

        public static native void openTouchPoint(long ptr, String key);

        public static native void directRender(long ptr, String key);

        public static native void setCameraDsp(long ptr, int cameraRotation, int mirror, int SrcFlipMode, float scaleFactor);

        public static native void pushCameraData(long ptr, String key, ByteBuffer data, int type);

        public static native void pushDetectData(long ptr, String key, ByteBuffer data, int faceCount);

        /**
         * Detection results can arrive three ways: as a list of LanmarkList objects, or as a d
         * object with or without a key.
         */
        public static native void pushYKDetectData(long ptr, String key, ArrayList<LanmarkList> landmarkLists);

        public static native void pushYKDetectDataST(long ptr, String key, d data);

        /**
         * Java picks between the two pushYKDetectDataST overloads by argument count; this one
         * takes no key.
         */
        public static native void pushYKDetectDataST(long ptr, d data);

        public static native void updateSensorAngle(long ptr, float pitch, float yaw, float roll);

        public static native void updateLatLng(long ptr, double lat, double lon);

        /**
         * heads is a List handed to native code as it is; effectType is an int here and in
         * clearEffect.
         */
        public static native void updateEffect(long ptr, String key, String effectPath, int effectType, int effectFaceCount , List<MKHeadEntity> heads);

        /**
         * Each adjust method names the window by key and the effect by its path; only this
         * face-beautify call takes four values, while every other adjust call takes a single
         * float.
         */
        public static native void adjustFaceBeautifyEffectVal(long ptr, String key,
                                                             String effectPath, float beauty, float grindWhiting, float dry, float fine);

        public static native void adjustFaceBeautifyGainEffectVal(long ptr, String key,
                                                             String effectPath, float value);

        public static native void adjustDistortionEffectVal(long ptr, String key,
                                                      String effectPath, float value);

        public static native void clearEffect(long ptr, String key, int effectType);

        public static native void stopEngine(long ptr);

        public static native void updateEngine(long ptr);

        public static native void destroyEngine(long ptr);

        public static native void setGlVersion(long ptr, int version);

        public static native void setTouchPoint(long ptr, String key, int type, float x, float y);

        /**
         * Takes an output buffer supplied by the caller, who owns and sizes it, and returns an
         * int.
         */
        public static native int fetchSceneData(long ptr, String key, ByteBuffer output);

        public static native void adjustFaceEffectVal(long ptr, String key, String effectPath, float value);

        public static native void adjustShrinkMouthEffectVal(long ptr, String key,
                                                             String effectPath, float value);

        public static native void adjustShrinkNoseEffectVal(long ptr, String key,
                                                            String effectPath, float value);

        public static native void adjustShortEffectVal(long ptr, String key, String effectPath, float value);


        /**
         * Takes imageHeight but no width, along with the data type and the face count.
         */
        public static native void updateSeparationData(long ptr, String key, ByteBuffer data, int dataType, int faceCount,int imageHeight);


        public static native void adjustSlimEffectVal(long ptr, String key, String effectPath, float value);

}
