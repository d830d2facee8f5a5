/*
 * Sizes two textures from the frame once, at construction, and reuses two direct byte buffers as
 * staging for every frame. draw splits the NV21 array into the Y plane and the interleaved VU
 * plane, uploads them to units 0 and 1 with glTexSubImage2D, and draws Effect's shared quad.
 * Because draw ends by clearing the program, begin must precede each draw. destroy frees the
 * textures and the program.
 */
package com.pribelor.elrerix.avatar.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Uploads an NV21 camera frame as a luminance and a chroma texture and draws it as RGB over the
 * viewport. The callers hand drawScale the camera angle (0, 90 or 270): the image is turned by
 * that many degrees.
 */
public class FaceFilter {

    // NV21 stores V before U in each chroma pair: V lands in luminance, U in alpha.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTextureY;\n" +
            "uniform sampler2D uTextureVU;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    float y = texture2D(uTextureY, vTexCoord).r;\n" +
            "    vec4 vu = texture2D(uTextureVU, vTexCoord);\n" +
            "    float v = vu.r - 0.5;\n" +
            "    float u = vu.a - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    private final int program;
    private final int width;
    private final int height;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int yHandle;
    private final int vuHandle;
    private final int[] textures = new int[2];
    private final FloatBuffer vertexBuffer = Effect.floatBuffer(Effect.VERTICES);
    private final FloatBuffer texCoordBuffer;
    private final ByteBuffer yBuffer;
    private final ByteBuffer vuBuffer;

    private FaceFilter(int program, int width, int height, float angle) {
        this.program = program;
        this.width = width;
        this.height = height;
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        yHandle = GLES20.glGetUniformLocation(program, "uTextureY");
        vuHandle = GLES20.glGetUniformLocation(program, "uTextureVU");
        // The angle goes through Effect.rotate: 90 gives one quarter turn of the texture
        // coordinates, and 0 leaves them unchanged.
        texCoordBuffer = Effect.floatBuffer(Effect.rotate(Effect.TEX_COORDS, angle));
        // Luminance takes one byte per pixel and VU takes half that, so a 640x480 frame needs
        // 307200 and 153600 bytes.
        yBuffer = ByteBuffer.allocateDirect(width * height);
        vuBuffer = ByteBuffer.allocateDirect(width * height / 2);
        textures[0] = TextureHelper.create(width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE);
        // Chroma is half width and half height at two bytes per texel, which matches the width *
        // height / 2 bytes of vuBuffer.
        textures[1] = TextureHelper.create(width / 2, height / 2, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE);
    }

    /**
     * Needs a current GL context; null when the program does not build.
     */
    public static FaceFilter create(int width, int height, float drawScale) {
        int program = RenderUtil.createProgram(Effect.VERTEX_SHADER, FRAGMENT_SHADER);
        return program == 0 ? null : new FaceFilter(program, width, height, drawScale);
    }

    public void begin() {
        GLES20.glUseProgram(program);
    }

    /**
     * Frames shorter than width * height * 3 / 2 bytes are skipped.
     */
    public void draw(byte[] nv21) {
        int ySize = width * height;
        // NV21 is the Y plane followed by the VU plane, so 640x480 needs at least 460800 bytes.
        // Any trailing bytes are ignored.
        if (nv21 == null || nv21.length < ySize * 3 / 2) {
            return;
        }
        // clear resets the position before the copy, and position(0) rewinds after it, so each
        // upload starts at the first byte.
        yBuffer.clear();
        yBuffer.put(nv21, 0, ySize).position(0);
        vuBuffer.clear();
        vuBuffer.put(nv21, ySize, ySize / 2).position(0);

        // Rows are tightly packed. Byte alignment stops GL from expecting padding after rows whose
        // length is not a multiple of four.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);
        GLES20.glUniform1i(yHandle, 0);
        // VU goes on unit 1 so both samplers can be read in the same draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, vuBuffer);
        GLES20.glUniform1i(vuHandle, 1);

        Effect.drawQuad(positionHandle, texCoordHandle, vertexBuffer, texCoordBuffer);
        // Clears the binding on unit 1, the active unit at this point, then makes unit 0 active
        // again.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
    }

    public void destroy() {
        GLES20.glDeleteTextures(2, textures, 0);
        GLES20.glDeleteProgram(program);
    }
}
