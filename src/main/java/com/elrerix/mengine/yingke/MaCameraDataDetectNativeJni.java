/*
 * Declares the native calls used by MaCameraDataDetect and loads MKEngine, then MKEngineWrap, when
 * the class is first initialized; the long values are handles returned by createEngine and
 * createPExt.
 */
package com.elrerix.mengine.yingke;

import com.sensetime.stmobile.d;

public class MaCameraDataDetectNativeJni {
    static {
        System.loadLibrary("MKEngine");
        System.loadLibrary("MKEngineWrap");
    }

    public static native long createEngine();
    public static native void destroyEngine(long ptr);
    public static native void addSearchPath(long ptr, String srcPath);
    public static native void startEngine(long ptr);
    public static native void stopEngine(long ptr, long pExt);

    public static native long createPExt(long ptr);
    public static native int detect(long ptr, long pExt, int [] result, int width, int height, int direction, d stdetect);
}
