/*
 * Abstract base for handlers that receive preview frames as byte arrays through process and turn
 * them into an output file. It keeps the state that subclasses read and write: frame width and
 * height (1280x720 until set), rotation, the output path a subclass fills in, and a listener to
 * call when output is ready. Here start and stop only flip a running flag, and subclasses override
 * them to begin and end their own work. The session id and EGL context are only stored here, for
 * subclasses to fetch.
 */
package com.pribelor.elrerix.avatar.ui.main.processor;

import android.content.Context;

import javax.microedition.khronos.egl.EGLContext;

public abstract class FrameProcessor
{
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;

    protected Context context;

    protected int width = DEFAULT_WIDTH;
    protected int height = DEFAULT_HEIGHT;
    protected String outputPath;
    /**
     * Degrees handed on by subclasses; the base class keeps any int without checking its range.
     */
    protected int rotation;

    private boolean running = false;
    protected ProcessFinishListener listener;
    private int sessionId;
    private EGLContext eglContext;

    public FrameProcessor(Context context)
    {
        this.context = context;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }


    /**
     * Only drops the context reference, so subclasses that use context afterwards see null; the
     * running flag, listener and other fields keep their values.
     */
    public void release()
    {
        context = null;
    }
    /**
     * Start process data from preview frame
     */
    public void start()
    {
        running = true;
    }

    /**
     * Stop processing
     */
    public void stop()
    {
        running = false;
    }

    /**
     * Check if the processor is active
     *
     * @return True when it is capture image or video. False is idle.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Process the image data.
     *
     * @param data Image data in YUV420SP format
     */
    public abstract void process(byte[] data);

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setListener(ProcessFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses call this once outputPath holds the result, so getOutputPath on the passed
     * processor gives the file.
     */
    public interface ProcessFinishListener {
        void onProcessFinish(FrameProcessor processor);
    }
}
