/*
 * Gives the EGL10 interface a pure-Java body for a host without a GPU. Each create call returns a
 * fresh anonymous object, one display object is shared, and every boolean call reports success.
 * The only state is the current context and draw surface, kept per thread by eglMakeCurrent and
 * read back by the eglGetCurrent* methods. A thread that has not called eglMakeCurrent sees the
 * EGL_NO_* constants, just as before any context exists.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Host stand-in for the platform's EGL (EGLContext.getEGL()), which needs native code that the
 * test host lacks and that Robolectric does not shadow (javax classes are not instrumented). It
 * comes before android-all on the test class path. A plain EGL without a GPU: displays, configs,
 * contexts and surfaces are objects of their own, every call succeeds and nothing is drawn.
 */
public class EGLImpl implements EGL10 {
    /**
     * Per thread, so a context made current on one thread is not current on another; null stands
     * for "none" and the getters turn it back into EGL_NO_CONTEXT.
     */
    private final ThreadLocal<EGLContext> mCurrentContext = new ThreadLocal<>();
    /**
     * Holds only the draw surface given to eglMakeCurrent; the read surface is not kept, so both
     * read and draw queries report the draw one.
     */
    private final ThreadLocal<EGLSurface> mCurrentSurface = new ThreadLocal<>();
    /**
     * The one display handed out; eglGetDisplay returns it whatever native display is asked for,
     * so display checks by identity hold.
     */
    private final EGLDisplay mDisplay = new EGLDisplay() {
    };

    /**
     * Always reports one config, but fills only slot 0 and only when an array with room was
     * passed, so a size query with a null array still gets a count; numConfig must not be null.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
        if (configs != null && size > 0) {
            configs[0] = new EGLConfig() {
            };
        }
        numConfig[0] = 1;
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    /**
     * Each call yields a new context whose getGL is null; drawing goes through GLES20 rather than
     * this GL object.
     */
    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribs) {
        return new EGLContext() {
            @Override
            public GL getGL() {
                return null;
            }
        };
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurface() {
        };
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurface() {
        };
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurface() {
        };
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return true;
    }

    /**
     * Same answer as eglChooseConfig with no attributes, so the config list is that single config.
     */
    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] numConfig) {
        return eglChooseConfig(display, null, configs, size, numConfig);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        EGLContext context = mCurrentContext.get();
        return context == null ? EGL_NO_CONTEXT : context;
    }

    /**
     * The display counts as current only while this thread has a context current, matching how a
     * device answers before and after eglMakeCurrent.
     */
    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return mCurrentContext.get() == null ? EGL_NO_DISPLAY : mDisplay;
    }

    /**
     * readdraw is not looked at, because only one surface is stored.
     */
    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface surface = mCurrentSurface.get();
        return surface == null ? EGL_NO_SURFACE : surface;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return mDisplay;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    /**
     * Reports EGL 1.4 only when the array can hold both numbers; a shorter or null array is left
     * alone and the call still succeeds.
     */
    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    /**
     * Storing null for the EGL_NO_* constants lets eglMakeCurrent with EGL_NO_CONTEXT release the
     * thread, after which eglGetCurrentContext and eglGetCurrentDisplay go back to the "none"
     * values.
     */
    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        mCurrentContext.set(context == EGL_NO_CONTEXT ? null : context);
        mCurrentSurface.set(draw == EGL_NO_SURFACE ? null : draw);
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    /**
     * Succeeds without writing into value, so a caller reads whatever the array held before.
     */
    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
