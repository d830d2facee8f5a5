/*
 * Stand-in for the native library MKEngineWrap (not available here): the frame helper
 * com.elrerix.mengine.utils.YUVMirror.yuv90Mirror, which mirrors an NV21 frame for the front
 * camera. The frame lies on its side (it is shown turned by 90 degrees), so the mirror reverses
 * the order of its rows: the luma rows and the interleaved chroma rows.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_elrerix_mengine_utils_YUVMirror_yuv90Mirror(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint width, jint height) {
    jsize srcLen = (*env)->GetArrayLength(env, src), dstLen = (*env)->GetArrayLength(env, dst);
    jint size = width * height * 3 / 2, y, uvRows = height / 2;
    jbyte *s, *d;
    if (width <= 0 || height <= 0 || srcLen < size || dstLen < size) return;
    s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    for (y = 0; y < height; y++)
        memcpy(d + y * width, s + (height - 1 - y) * width, width);
    for (y = 0; y < uvRows; y++)
        memcpy(d + width * height + y * width, s + width * height + (uvRows - 1 - y) * width, width);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}
