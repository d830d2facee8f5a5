/*
 * create builds a second EGL context that shares objects with sharedContext, puts a window surface
 * on the given Surface and makes an Effect there, undoing earlier steps if a later one fails. Each
 * draw makes this context current, sizes the viewport to the surface, draws textureId over it and
 * swaps. This context stays current afterwards, so a thread that also renders elsewhere must make
 * its own context current again. release drops the surface and the context.
 */
package com.pribelor.elrerix.avatar.render;

import android.opengl.GLES20;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Draws a texture of a shared EGL context onto a Surface (a video encoder's input), on the thread
 * that created it.
 */
public class SurfaceDrawer {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;
    private final Effect effect;
    private final int textureId;

    private SurfaceDrawer(EGL10 egl, EGLDisplay display, EGLContext context, EGLSurface surface,
                          Effect effect, int textureId) {
        this.egl = egl;
        this.display = display;
        this.context = context;
        this.surface = surface;
        this.effect = effect;
        this.textureId = textureId;
    }

    /**
     * Null when there is no surface, no EGL display or the context can't be made.
     */
    public static SurfaceDrawer create(EGLContext sharedContext, Surface target, int textureId, int rotation) {
        if (target == null) {
            return null;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            return null;
        }
        // Same RGBA8 and ES 2.0 request as EglEnvironment, plus EGL_RECORDABLE_ANDROID so the
        // config suits a video encoder's input surface.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            return null;
        }
        // Sharing with sharedContext is what lets textureId, created there, be sampled here. A
        // null sharedContext gives an unshared context.
        EGLContext context = egl.eglCreateContext(display, configs[0],
                sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (context == EGL10.EGL_NO_CONTEXT) {
            return null;
        }
        EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], target, null);
        if (surface == EGL10.EGL_NO_SURFACE) {
            egl.eglDestroyContext(display, context);
            return null;
        }
        // Effect.create compiles a program, so this context has to be current first.
        egl.eglMakeCurrent(display, surface, surface, context);
        Effect effect = Effect.create();
        if (effect == null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            return null;
        }
        effect.setRotation(rotation);
        return new SurfaceDrawer(egl, display, context, surface, effect, textureId);
    }

    public void draw() {
        egl.eglMakeCurrent(display, surface, surface, context);
        int[] width = new int[1];
        int[] height = new int[1];
        // The size is read on every draw, so the viewport follows the surface.
        egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, width);
        egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, height);
        // Binding 0 sends the draw to the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width[0], height[0]);
        effect.begin();
        effect.draw(textureId);
        effect.end();
        egl.eglSwapBuffers(display, surface);
    }

    public void release() {
        // Unbinds first, then destroys the surface and the context. The display stays initialized,
        // and the object is not usable afterwards.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
    }
}
