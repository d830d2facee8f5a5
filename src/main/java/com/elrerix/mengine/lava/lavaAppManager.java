/*
 * Declares the static native entry points into the engine libraries. createEngine returns a long
 * handle, and every other method takes that handle as its first argument, so createEngine has to
 * be called first. The other methods work on that handle: they start and stop the engine, add
 * search paths, manage effects and filters, and feed camera and detection data as ByteBuffers.
 */
package com.elrerix.mengine.lava;

import java.nio.ByteBuffer;

public class lavaAppManager {
    static {
        // Runs once when the class is initialized, so both libraries are loaded before any native
        // method here is first called. If either library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("MKEngine");
        System.loadLibrary("MKEngineWrap");
    }

    /**
     * 创建引擎
     *
     * @return 引擎指针
     */
    public static native long createEngine();

    /**
     * 销毁引擎
     */
    public static native void destoryEngine(long lavaEngine);

    /**
     * 启动引擎
     */
    public static native void startEngine(long lavaEngine, int width, int height, int AppId, float mode);

    /**
     * 停止引擎
     */
    public static native void stopEngine(long lavaEngine);

    /**
     * 添加资源路径
     */
    public static native void addSearchPath(long lavaEngine, String dir_path);

    /**
     * 获取图标数据
     */
    public static native void getIconData(long lavaEngine, int iWidth, int iHeight, ByteBuffer id);

    /**
     * 加载特效
     */
    public static native void loadEffect(long lavaEngine, String path, int type, int id);

    /**
     * 删除特效
     */
    public static native void delEffect(long lavaEngine, int index);

    /**
     * 保存特效
     */
    public static native void saveEffect(long lavaEngine, String jsonPath, String dir);

    /**
     * 清除特效
     */
    public static native void clearEffect(long lavaEngine);

    /**
     * 添加滤镜
     *
     * @param lutPath    滤镜路径
     */
    public static native void pushFilter(long lavaEngine, String lutPath, int lutType, int id, float[] param);

    /**
     * 相机数据
     */
    public static native void pushCameraData(long lavaEngine, ByteBuffer buffer);

    /**
     * 检测数据
     */
    public static native void pushDetectData(long lavaEngine, ByteBuffer buffer, int size);
}
