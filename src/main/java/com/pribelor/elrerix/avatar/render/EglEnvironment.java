/*
 * Holds one display, config, context and two surfaces, with the EGL_NO_* values marking any that
 * are absent. Later methods test those values, so setSurfaceTexture, makeCurrent and swapBuffers
 * do nothing without a context. makeCurrent prefers the window surface over the pbuffer, and
 * isValid and swapBuffers need the window surface. release undoes init in reverse and also copes
 * with a partial init or none.
 */
package com.pribelor.elrerix.avatar.render;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL10 context for OpenGL ES 2.0 on the calling thread. init makes it current on a 1x1
 * pbuffer, so GL objects can be made before a window exists; setSurfaceTexture then targets the
 * window surface of the given SurfaceTexture.
 */
public class EglEnvironment {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 egl;
    private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext context = EGL10.EGL_NO_CONTEXT;
    private EGLSurface pbufferSurface = EGL10.EGL_NO_SURFACE;
    private EGLSurface windowSurface = EGL10.EGL_NO_SURFACE;

    /**
     * Leaves the context at EGL_NO_CONTEXT when no display or config can be had.
     */
    public void init() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // On a failed initialize the display is reset, so release later skips eglTerminate.
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            display = EGL10.EGL_NO_DISPLAY;
            return;
        }
        // Requests 8 bits per RGBA channel and a config that can render OpenGL ES 2.0.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // With no matching config the display stays initialized while context stays
        // EGL_NO_CONTEXT, so release still terminates the display.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            return;
        }
        config = configs[0];
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (context == EGL10.EGL_NO_CONTEXT) {
            return;
        }
        // A 1x1 pbuffer gives the context something to be current on before any window surface
        // exists.
        pbufferSurface = egl.eglCreatePbufferSurface(display, config,
                new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        egl.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context);
    }

    /**
     * Replaces any earlier window surface and makes the context current on the new one.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (context == EGL10.EGL_NO_CONTEXT) {
            return;
        }
        // The old window surface is destroyed first, so at most one is owned.
        destroyWindowSurface();
        // If creation fails, windowSurface is EGL_NO_SURFACE, so makeCurrent falls back to the
        // pbuffer and isValid returns false.
        windowSurface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
        makeCurrent();
    }

    public void makeCurrent() {
        if (context == EGL10.EGL_NO_CONTEXT) {
            return;
        }
        EGLSurface surface = windowSurface != EGL10.EGL_NO_SURFACE ? windowSurface : pbufferSurface;
        egl.eglMakeCurrent(display, surface, surface, context);
    }

    public boolean isValid() {
        return context != EGL10.EGL_NO_CONTEXT && windowSurface != EGL10.EGL_NO_SURFACE;
    }

    public void swapBuffers() {
        if (isValid()) {
            egl.eglSwapBuffers(display, windowSurface);
        }
    }

    public void release() {
        if (display == EGL10.EGL_NO_DISPLAY) {
            return;
        }
        // The context is released from the thread before surfaces and context are destroyed. Each
        // handle is reset, so a second call returns at once.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        destroyWindowSurface();
        if (pbufferSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(display, pbufferSurface);
            pbufferSurface = EGL10.EGL_NO_SURFACE;
        }
        if (context != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, context);
            context = EGL10.EGL_NO_CONTEXT;
        }
        egl.eglTerminate(display);
        display = EGL10.EGL_NO_DISPLAY;
    }

    /**
     * Returns EGL_NO_CONTEXT before init or after a failed init. SurfaceDrawer.create can take it
     * as sharedContext.
     */
    public EGLContext getContext() {
        return context;
    }

    private void destroyWindowSurface() {
        if (windowSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(display, windowSurface);
            windowSurface = EGL10.EGL_NO_SURFACE;
        }
    }
}
