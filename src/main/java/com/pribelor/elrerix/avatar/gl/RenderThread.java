/*
 * Runs posted Runnables one after another on a single background looper thread named "GLThread",
 * which the constructor starts; cancelAll drops queued work, and quit also stops the looper, after
 * which posted work no longer runs.
 */
package com.pribelor.elrerix.avatar.gl;

import android.os.Handler;
import android.os.HandlerThread;

public class RenderThread {

    private HandlerThread thread = new HandlerThread("GLThread");
    private Handler handler;

    public RenderThread() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void cancelAll() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void quit() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
        }
    }
}
