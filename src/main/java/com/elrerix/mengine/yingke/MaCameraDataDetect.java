/*
 * Wraps a native action-detection engine. The constructor creates an engine handle and a second
 * handle derived from it; init adds an action pack folder, setCameraOpts stores frame size and
 * angle, and start runs the engine. Each detect call passes both handles, a reused 30-int buffer,
 * the stored camera values and the d object to native code, then copies 19 codes to the caller.
 * Calls go construct, init, setCameraOpts, start, detect as often as needed, then stop once.
 */
package com.elrerix.mengine.yingke;

import android.util.Log;

import com.sensetime.stmobile.d;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaCameraDataDetect {
    private static String __TAG = "MaCameraDataDetect";

    private static Map<Integer, String> mMappingList = new HashMap<>();
    static {
        // 左眼张开
        mMappingList.put(1, "lefteyeopen");
        // 左眼闭合
        mMappingList.put(2, "lefteyeclose");
        // 右眼张开
        mMappingList.put(3, "righteyeopen");
        // 右眼闭合
        mMappingList.put(4, "righteyeclose");
        // 张嘴
        mMappingList.put(5, "mouthopen");
        // 闭嘴
        mMappingList.put(6, "mouthclose");
        mMappingList.put(7, "raisemouthcorner");
        // 向左摇头
        mMappingList.put(8, "headturnleft");
        // 向右摇头
        mMappingList.put(9, "headturnright");
        mMappingList.put(10, "headraise");
        mMappingList.put(11, "headbow");
        mMappingList.put(12, "mouthtouth");
        // 左眼张开，右眼闭合
        mMappingList.put(13, "lefteyeopen_righteyeclose");
        // 左眼闭合，右眼张开
        mMappingList.put(14, "lefteyeclose_righteyeopen");
        // 双眼闭合
        mMappingList.put(15, "lefteyeclose_righteyeclose");
        // 张嘴向左转头
        mMappingList.put(16, "mouthopen_headturnleft");
        // 张嘴向右转头
        mMappingList.put(17, "mouthopen_headturnright");
        mMappingList.put(18, "mouthtouth_headturnleft");
        mMappingList.put(19, "mouthtouth_headturnright");

    }

    /**
     * Native engine handle; 0 means none, which start checks for and stop restores.
     */
    private long mFM2 = 0;
    private long mPExt = 0;
    private int mCameraWidth;
    private int mCameraHeight;
    private int mCameraAngle;
    private List<String> mResultActions = new ArrayList<>();
    private int [] mResultActionCodes = new int[30];

    public MaCameraDataDetect(){
        mFM2 = MaCameraDataDetectNativeJni.createEngine();
        // Must come after createEngine, because createPExt takes the new engine handle.
        mPExt = MaCameraDataDetectNativeJni.createPExt(mFM2);
    }

    /**
     * 设置动作包资源路径
     * @param actionPackPath        动作包文件夹地址
     */
    public void init(String actionPackPath){
        File actionPackDirectory = new File(actionPackPath);
        // A missing path or a plain file is logged and skipped, so the engine gets no search path
        // and the caller gets no other sign of failure.
        if(!actionPackDirectory.isDirectory()){
            Log.e(__TAG, "Not find directory:"+actionPackPath+"!");
            return;
        }
        MaCameraDataDetectNativeJni.addSearchPath(mFM2, actionPackPath);
    }

    /**
     * 设置摄像头参数
     */
    public void setCameraOpts(int cameraWidth, int cameraHeight, int cameraAngle){
        mCameraWidth = cameraWidth;
        mCameraHeight = cameraHeight;
        mCameraAngle = cameraAngle;
    }

    /**
     * 开启引擎
     */
    public void start(){
        if(mFM2 == 0){
            Log.e(__TAG, "Invalid mFM2!");
            return;
        }
        MaCameraDataDetectNativeJni.startEngine(mFM2);
    }

    /**
     * 停止
     */
    public void stop(){
        // Stops with both handles before destroying the engine. No method recreates the handles or
        // the buffers afterwards, so an instance is not restarted after stop.
        MaCameraDataDetectNativeJni.stopEngine(mFM2, mPExt);
        MaCameraDataDetectNativeJni.destroyEngine(mFM2);
        mFM2 = 0;
        mResultActionCodes = null;
        mResultActions.clear();
        mResultActions = null;
    }

    public void detect(d stdetect, int[] actions){
        // Camera values are whatever setCameraOpts last stored, or 0 for each if it was never
        // called; the int the native call returns is discarded.
        MaCameraDataDetectNativeJni.detect(
                mFM2,
                mPExt,
                mResultActionCodes,
                mCameraWidth,
                mCameraHeight,
                mCameraAngle,
                stdetect);
        // actions must hold at least 19 ints, else arraycopy throws
        // ArrayIndexOutOfBoundsException; buffer slots 19 to 29 are never copied out.
        System.arraycopy(mResultActionCodes, 0, actions, 0, 19);
    }
}
