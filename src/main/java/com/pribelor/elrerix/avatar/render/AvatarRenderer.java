/*
 * Holds an EGL environment and two GL drawing paths: drawFrame renders an Effect onto a bound
 * SurfaceTexture, and drawBytes renders data through a FaceFilter into an offscreen FrameBuffer
 * whose texture getFrameTextureId returns. The constructor creates the EGL environment, init or
 * initWithScale then creates the GL objects, and bindSurface must run before drawFrame draws
 * anything. activate asks the environment to make its context current before drawing. release
 * clears surfaceReady and then frees EGL, the filter and the frame buffer, in that order.
 */
package com.pribelor.elrerix.avatar.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

public class AvatarRenderer {

    private EglEnvironment eglEnv = null;
    private Effect effect = null;
    private FaceFilter faceFilter = null;

    private int surfaceWidth;
    private int surfaceHeight;

    private boolean surfaceReady = false;
    private boolean ready;

    private FrameBuffer frameBuffer = null;

    private int textureId = 0;

    private int previewWidth;
    private int previewHeight;

    public AvatarRenderer() {
        eglEnv = new EglEnvironment();
        eglEnv.init();
    }

    /**
     * Returns false when the Effect or the FrameBuffer could not be created; ready is set only on
     * success and is left as it was on failure.
     */
    public boolean init(int w, int h) {
        boolean ok = true;
        this.previewWidth = w;
        this.previewHeight = h;
        effect = Effect.create();
        frameBuffer = FrameBuffer.create(w, h);
        if (effect != null && frameBuffer != null) {
            ready = true;
        } else {
            ok = false;
        }
        return ok;
    }

    public boolean initWithScale(int w, int h, float drawScale) {
        boolean ok = true;
        // Destroys any filter from an earlier call before its reference is replaced below.
        if (faceFilter != null) {
            faceFilter.destroy();
        }
        this.previewWidth = w;
        this.previewHeight = h;

        frameBuffer = FrameBuffer.create(w, h);
        effect = Effect.create();
        faceFilter = FaceFilter.create(w, h, drawScale);

        if (faceFilter != null && effect != null && frameBuffer != null) {
            ready = true;
        } else {
            ok = false;
        }

        return ok;
    }

    public boolean isReady() {
        return ready;
    }

    public void bindSurface(SurfaceTexture surfaceTexture, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        eglEnv.setSurfaceTexture(surfaceTexture);
        surfaceReady = true;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void activate() {
        if (eglEnv != null) {
            eglEnv.makeCurrent();
        }
    }

    public void drawFrame(int textureId, int timestamp) {
        // surfaceReady is checked first, so after release, which clears it, the call returns
        // before touching the nulled EGL environment.
        if (surfaceReady && effect != null && eglEnv.isValid()) {
            effect.begin();
            // Framebuffer 0 is the window surface, so the effect draws at the size given to
            // bindSurface rather than at the preview size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            GLES20.glClearColor(1.0f, 0.3f, 0.3f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            effect.setTime(timestamp);
            effect.draw(textureId);
            effect.end();
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            }
            eglEnv.swapBuffers();
        }
    }

    public void drawBytes(byte[] data) {
        // Needs the filter from initWithScale, because init alone leaves faceFilter null and
        // nothing is drawn; release also nulls it, so the check stops before eglEnv is used.
        if (faceFilter != null && eglEnv.isValid()) {
            frameBuffer.bind();
            faceFilter.begin();
            GLES20.glViewport(0, 0, previewWidth, previewHeight);
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            faceFilter.draw(data);
            frameBuffer.unbind();
            eglEnv.swapBuffers();
        }
    }

    public void release() {
        surfaceReady = false;
        if (eglEnv != null) {
            eglEnv.release();
            eglEnv = null;
        }
        if (faceFilter != null) {
            faceFilter.destroy();
            faceFilter = null;
        }

        if (frameBuffer != null) {
            frameBuffer.unbind();
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    public EGLContext getEglContext() {
        return eglEnv.getContext();
    }

    public int getFrameTextureId() {
        return frameBuffer != null ? frameBuffer.getTextureId() : 0;
    }

    public int getOutputTexture() {
        // 0 means no texture yet: the texture is created once at the preview size set by the last
        // init or initWithScale and reused after that.
        if (textureId == 0) {
            textureId = createTexture(previewWidth, previewHeight);
        }
        return textureId;
    }

    public static int createTexture(int width, int height) {
        return TextureHelper.create(width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }
}
