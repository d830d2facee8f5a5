/*
 * create makes the texture, attaches it to a new frame buffer and checks completeness before
 * returning. Draws made between bind and unbind land in that texture, which getTextureId exposes
 * for sampling, for example through Effect.draw.
 */
package com.pribelor.elrerix.avatar.render;

import android.opengl.GLES20;

/**
 * An offscreen frame buffer with one RGBA colour texture of a fixed size.
 */
public class FrameBuffer {

    private int frameBufferId;
    private int textureId;

    private FrameBuffer(int frameBufferId, int textureId) {
        this.frameBufferId = frameBufferId;
        this.textureId = textureId;
    }

    /**
     * Returns null when the frame buffer is not complete; nothing is left allocated then.
     */
    public static FrameBuffer create(int width, int height) {
        int texture = TextureHelper.create(width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
        int[] buffers = new int[1];
        GLES20.glGenFramebuffers(1, buffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Unbinding before the status is acted on leaves the default frame buffer bound on both
        // paths.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, buffers, 0);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            return null;
        }
        return new FrameBuffer(buffers[0], texture);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Ids are zeroed after deletion, so a repeated call deletes nothing, and getTextureId then
     * returns 0.
     */
    public void release() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    public int getTextureId() {
        return textureId;
    }
}
