/*
 * Wraps one program with client-side quad buffers. create needs a current context; each frame then
 * runs begin, an optional setTime, draw and end in that order, because the uniform calls act on
 * the program in use. The static geometry, rotate, drawQuad and floatBuffer are package helpers
 * that FaceFilter and SurfaceDrawer also use. setRotation replaces only the texture coordinate
 * buffer, so the quad still fills the viewport while the sampled image turns.
 */
package com.pribelor.elrerix.avatar.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The shader that draws a 2D texture over the whole viewport of the bound frame buffer. The
 * time set before a draw goes to the shader's uTime uniform.
 */
public class Effect {

    static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uTime;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Clip-space corners in triangle strip order: bottom-left, bottom-right, top-left, top-right.
     */
    static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Paired by index with VERTICES, so (0,0) lands on (-1,-1) and the image is drawn unturned.
     */
    static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final int program;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int textureHandle;
    private final int timeHandle;
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    /**
     * Not final, because setRotation swaps in a rotated copy.
     */
    private FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

    private Effect(int program) {
        this.program = program;
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        timeHandle = GLES20.glGetUniformLocation(program, "uTime");
    }

    /**
     * Needs a current GL context; null when the program does not build.
     */
    public static Effect create() {
        int program = RenderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        return program == 0 ? null : new Effect(program);
    }

    public void begin() {
        GLES20.glUseProgram(program);
    }

    public void setTime(int time) {
        // The int is widened to float, and begin must already have made this program current.
        GLES20.glUniform1f(timeHandle, time);
    }

    /**
     * Samples textureId through unit 0, which is the value given to the sampler uniform, then
     * unbinds it.
     */
    public void draw(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        drawQuad(positionHandle, texCoordHandle, vertexBuffer, texCoordBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void end() {
        GLES20.glUseProgram(0);
    }

    /**
     * Turns the drawn image by a multiple of 90 degrees.
     */
    void setRotation(int degrees) {
        texCoordBuffer = floatBuffer(rotate(TEX_COORDS, degrees));
    }

    /**
     * Turns the texture coordinates about the centre by a multiple of 90 degrees.
     */
    static float[] rotate(float[] coords, float angle) {
        // Truncates to whole quarter turns and folds negatives into 0..3. For -90, -1 % 4 is -1
        // and (-1 + 4) % 4 is 3; 450 gives 1; 45 gives 0.
        int turns = (((int) angle / 90) % 4 + 4) % 4;
        float[] out = coords.clone();
        for (int t = 0; t < turns; t++) {
            // Each turn maps (s, t) to (t, 1 - s), so (0,0) becomes (0,1) and (1,0) becomes (0,0).
            // The input array is untouched because the work is done on a clone.
            for (int i = 0; i < out.length; i += 2) {
                float s = out[i];
                out[i] = out[i + 1];
                out[i + 1] = 1f - s;
            }
        }
        return out;
    }

    static void drawQuad(int positionHandle, int texCoordHandle, FloatBuffer vertices, FloatBuffer texCoords) {
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first.
        vertices.position(0);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Leaves no attribute array enabled for later draws by other programs.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, allocated direct and in native order so GL can read the floats
        // from native memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
