/*
 * Renders a source texture as a full-screen quad into one offscreen texture, using one shader
 * program for each source kind. Each public draw method creates its program on first use and then
 * calls draw. On the first call, draw creates the frame buffer and its texture at the size last
 * set with setInputDataFormat. It then sets the mirror and flip texture coordinates, draws and
 * unbinds. Both draw methods return the frame buffer's texture, so each call overwrites the
 * previous result. setInputDataFormat must come before the first draw, because the texture keeps
 * the size it was created with.
 */
package com.elrerix.mengine.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an input texture (OES or 2D) into a texture of the input size through a frame buffer,
 * optionally mirrored. The output texture is made once and its id stays the same. Runs on a thread
 * with a current GL context.
 */
public class GLDrawerHelper {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Clip-space corners in triangle strip order: bottom-left, bottom-right, top-left, top-right.
     * The texture coordinates built in draw follow the same order.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private int mWidth;
    private int mHeight;
    private int mFrameBuffer;
    private int mFboTexture;
    private int mProgram2D;
    private int mProgramOES;
    private final FloatBuffer mVertexBuffer = floatBuffer(VERTICES);
    /**
     * Rewritten on every draw: eight floats, one s,t pair per corner.
     */
    private final FloatBuffer mTexCoordBuffer = floatBuffer(new float[8]);

    public void setInputDataFormat(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Draws a 2D texture upside down, so a bottom-up texture comes out top-down.
     */
    public int flipTextureId(int textureId, boolean isMirror) {
        // 0 is never a valid program name, so it marks a program not yet created.
        if (mProgram2D == 0) {
            mProgram2D = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        draw(mProgram2D, GLES20.GL_TEXTURE_2D, textureId, isMirror, true);
        return mFboTexture;
    }

    public int oes2Normal(int oesTextureId, boolean isMirror) {
        if (mProgramOES == 0) {
            mProgramOES = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
        }
        draw(mProgramOES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, isMirror, false);
        return mFboTexture;
    }

    public int getFboTextureId() {
        return mFboTexture;
    }

    private void draw(int program, int target, int textureId, boolean isMirror, boolean isFlip) {
        // Created on the first draw, so it runs on the GL thread after the size has been set; a
        // later size change affects only the viewport, not the texture.
        if (mFrameBuffer == 0) {
            createFrameBuffer();
        }
        // Mirror swaps s between the left and right edges, and flip swaps t between bottom and
        // top. For example, mirror without flip gives left=1, right=0, bottom=0, top=1, which
        // reverses the image horizontally only.
        float left = isMirror ? 1f : 0f;
        float right = 1f - left;
        float bottom = isFlip ? 1f : 0f;
        float top = 1f - bottom;
        // clear, put, then position(0), so GL reads the new coordinates from the first value.
        mTexCoordBuffer.clear();
        mTexCoordBuffer.put(new float[]{left, bottom, right, bottom, left, top, right, top});
        mTexCoordBuffer.position(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // A viewport of the input size makes the quad cover the whole output texture.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinding the texture and going back to frame buffer 0 leaves the default frame buffer
        // bound for the caller's own drawing.
        GLES20.glBindTexture(target, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void createFrameBuffer() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mFboTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTexture);
        // A null pixel pointer only allocates storage of the input size; the draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping and filters without mipmaps keep a texture of any size, including
        // non-power-of-two, usable in OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The same ids array is reused for the frame buffer name.
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFboTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order at 4 bytes per float, because glVertexAttribPointer
        // reads client memory. Setting position 0 makes GL start reading at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
