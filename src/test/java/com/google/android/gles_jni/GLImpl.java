package com.google.android.gles_jni;

/**
 * Host stand-in for the platform's GL binding of an EGL context, whose class set-up needs native
 * code that the test host lacks. EGL10 makes one for EGL_NO_CONTEXT when it loads; nothing draws
 * through it (GLES20 is shadowed instead). It comes before android-all on the test class path.
 */
public class GLImpl {
}
