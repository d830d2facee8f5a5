/*
 * Runs engine work on one dedicated thread. start() launches a loop that first calls the
 * listener's start hook and creates the wrapper's own GL context, then on each pass takes at most
 * one queued Runnable under mThreadLock, waiting up to 30 ms when the queue is empty, and in
 * automatic mode renders after every pass. pushCommand adds work and wakes the loop. destroy()
 * only raises a flag, and the thread then leaves the loop, clears the queue, calls the listener's
 * stop hook and destroys the context. The context is created only when init has set a listener,
 * and rendering uses that context, so init is expected before start.
 */
package com.elrerix.mengine.wrap;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Runs the engine on its own thread: queued commands are executed there, and in automatic mode
 * the scene is rendered on every loop pass.
 */
public class MKFM2EngineWrap {
    /**
     * In automatic mode the loop renders on every pass; in manual mode a frame is drawn only when
     * a queued command such as the one from updateRenderThread calls renderscene.
     */
    public static final int ENGINE_AUTOMATIC_MODE = 0;
    public static final int ENGINE_MANUAL_MODE = 1;
    /**
     * Pending commands in FIFO order, run one per loop pass on the engine thread; pushCommand and
     * the loop both access it under mThreadLock.
     */
    private List<Runnable> queueRunnable = new ArrayList<Runnable>();
    private MKEngineWrapContext mGLContext = null;
    private MKEngineListener engineListener = null;

    private MaThread mThread = null;
    /**
     * Monitor for both the queue guard and the wait/notify handshake between pushCommand and the
     * loop.
     */
    private final Object mThreadLock = new Object();

    private int mEngineRunningMode = ENGINE_AUTOMATIC_MODE;

    public MKFM2EngineWrap() {
        mEngineRunningMode = ENGINE_AUTOMATIC_MODE;
    }

    public MKFM2EngineWrap(int engineRunningMode) {
        mEngineRunningMode = engineRunningMode;
    }

    public MKEngineWrapContext getWrapContext() {
        return mGLContext;
    }

    /**
     * The context is built only on the first call; later calls replace the stored listener, but
     * the existing context keeps its original share context and listener.
     */
    public void init(EGLContext shareEGLContext, MKEngineListener listener) {
        engineListener = listener;
        if (mGLContext == null) {
            mGLContext = new MKEngineWrapContext();
            mGLContext.setShareEGLContext(shareEGLContext);
            mGLContext.setMkEngineListener(engineListener);
        }
    }

    public boolean isShareEGLContext() {
        return mGLContext == null ? false : mGLContext.isShareEGLContext();
    }

    /**
     * Returns at once: the thread finishes its current pass before it runs the teardown in
     * _destroy.
     */
    public void destroy() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    public void start() {
        mThread = new MaThread();
        mThread.start();
    }

    public void pushCommand(Runnable cmd) {
        // Commands pushed before start() or after destroy() are dropped silently.
        if (mThread == null || mThread.isStop) {
            return;
        }
        synchronized (mThreadLock) {
            queueRunnable.add(cmd);
            // Wakes the loop from its timed wait so the new command runs without waiting out the
            // 30 ms.
            mThreadLock.notifyAll();
        }
    }

    private void clearCommand() {
        synchronized (this) {
            queueRunnable.clear();
        }
    }

    private class MaThread extends Thread {

        boolean isStop = false;

        MaThread() {
            isStop = false;
        }

        void stopThread() {
            isStop = true;
        }

        public void run() {
            _start();
            while (!isStop) {
                synchronized (mThreadLock) {
                    if (!queueRunnable.isEmpty()) {
                        Runnable command = queueRunnable.remove(0);
                        // The command runs while the lock is held, so any pushCommand call from
                        // another thread blocks until it returns.
                        command.run();
                    } else {
                        try {
                            // Because the wait is timed, automatic-mode rendering continues
                            // roughly every 30 ms plus render time even when no commands arrive.
                            mThreadLock.wait(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (ENGINE_AUTOMATIC_MODE == mEngineRunningMode) {
                    _automaticMode();
                }
            }
            // Teardown runs here, on the same thread that created the context in _start.
            _destroy();
        }
    }

    private void _destroy() {
        clearCommand();
        engineListener.thread_stopEngine();
        if (mGLContext != null) {
            mGLContext.destroyContext();
            mGLContext = null;
        }
        engineListener = null;
    }

    private void _start() {
        if (engineListener != null) {
            engineListener.thread_startEngine();
            mGLContext.createSelfContext();
        }
    }

    private void _automaticMode() {
        mGLContext.renderscene();
    }

    /**
     * Queues one render as a command; in manual mode this is how a frame gets drawn.
     */
    public void updateRenderThread() {
        pushCommand(new Runnable() {
            @Override
            public void run() {
                mGLContext.renderscene();
            }
        });
    }
}
