/*
 * Sets linear filtering and clamp-to-edge wrapping, allocates storage and unbinds before returning
 * the new id. FrameBuffer uses it for RGBA colour targets and FaceFilter for its luminance planes.
 */
package com.pribelor.elrerix.avatar.render;

import android.opengl.GLES20;

/**
 * Creates an empty 2D texture of the given size and pixel format, for drawing into.
 */
public class TextureHelper {

    public static int create(int width, int height, int format, int type) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A null pointer allocates storage with undefined contents. format serves as both internal
        // and pixel format, because ES 2.0 requires the two to match.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, type, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
