package com.elrerix.mengine.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no GL: with this shadow every GLES20 call does nothing and returns 0 instead of
 * failing to link, so the code that draws runs through. Set for all tests in
 * robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
