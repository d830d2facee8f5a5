/*
 * Stand-in for the native engine library MKEngine (not available here): the natives of
 * com.elrerix.mengine.fm2.FM2JNI and the event registration of
 * com.elrerix.mengine.wrap.MKYKMessageEvent. It renders nothing. An engine keeps its search paths
 * and its registered event object; updateEffect/addEffect look the effect up under the search
 * paths and report onEffectLoadComplete or onEffectLoadError to that object. When the system
 * property mkengine.trace names a file at createEngine, the calls of that engine (all but the
 * per-frame ones: frame pushes, updateEngine, directRender, read-backs) are appended to it, one
 * line each: the method name and its arguments.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_PATHS 64

typedef struct {
    pthread_mutex_t lock;
    char *paths[MAX_PATHS];
    int npaths;
    jobject listener;
    FILE *trace;
} Engine;

#define ENGINE(h) ((Engine *) (intptr_t) (h))
#define FM2(ret, name) JNIEXPORT ret JNICALL Java_com_elrerix_mengine_fm2_FM2JNI_##name

static void trace(Engine *e, const char *fmt, ...) {
    va_list ap;
    if (e == NULL) return;
    pthread_mutex_lock(&e->lock);
    if (e->trace != NULL) {
        va_start(ap, fmt);
        vfprintf(e->trace, fmt, ap);
        va_end(ap);
        fputc('\n', e->trace);
        fflush(e->trace);
    }
    pthread_mutex_unlock(&e->lock);
}

/* A Java string as a malloc'd UTF-8 copy ("null" for null). */
static char *str(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (s == NULL) return strdup("null");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

#define TRACE_S(name, fmt, ...) do { char *sc = str(env, scene); \
    trace(ENGINE(h), name " %s" fmt, sc, ##__VA_ARGS__); free(sc); } while (0)

FM2(jlong, createEngine)(JNIEnv *env, jclass cls) {
    Engine *e = calloc(1, sizeof(Engine));
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring file = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "mkengine.trace"));
    pthread_mutex_init(&e->lock, NULL);
    if (file != NULL) {
        char *f = str(env, file);
        e->trace = fopen(f, "a");
        free(f);
    }
    trace(e, "createEngine");
    return (jlong) (intptr_t) e;
}

/* The engine is emptied, not freed. */
FM2(void, destroyEngine)(JNIEnv *env, jclass cls, jlong h) {
    Engine *e = ENGINE(h);
    int i;
    trace(e, "destroyEngine");
    pthread_mutex_lock(&e->lock);
    for (i = 0; i < e->npaths; i++) free(e->paths[i]);
    e->npaths = 0;
    if (e->listener != NULL) (*env)->DeleteGlobalRef(env, e->listener);
    e->listener = NULL;
    if (e->trace != NULL) fclose(e->trace);
    e->trace = NULL;
    pthread_mutex_unlock(&e->lock);
}

FM2(void, addSearchPath)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    Engine *e = ENGINE(h);
    char *p = str(env, path);
    trace(e, "addSearchPath %s", p);
    pthread_mutex_lock(&e->lock);
    if (e->npaths < MAX_PATHS) e->paths[e->npaths++] = p; else free(p);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_elrerix_mengine_wrap_MKYKMessageEvent_nativeRegisterEvent(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    trace(e, "registerEvent");
    pthread_mutex_lock(&e->lock);
    if (e->listener != NULL) (*env)->DeleteGlobalRef(env, e->listener);
    e->listener = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT void JNICALL Java_com_elrerix_mengine_wrap_MKYKMessageEvent_nativeRemoveEvent(JNIEnv *env, jobject self, jlong h) {
    Engine *e = ENGINE(h);
    trace(e, "removeEvent");
    pthread_mutex_lock(&e->lock);
    if (e->listener != NULL && (*env)->IsSameObject(env, e->listener, self)) {
        (*env)->DeleteGlobalRef(env, e->listener);
        e->listener = NULL;
    }
    pthread_mutex_unlock(&e->lock);
}

/* Whether the effect exists: an absolute path, or a name under one of the search paths. */
static int findEffect(Engine *e, const char *name) {
    struct stat st;
    char buf[4096];
    int i, found = 0;
    if (name[0] == '/') return stat(name, &st) == 0;
    pthread_mutex_lock(&e->lock);
    for (i = 0; i < e->npaths && !found; i++) {
        snprintf(buf, sizeof(buf), "%s/%s", e->paths[i], name);
        found = stat(buf, &st) == 0;
    }
    pthread_mutex_unlock(&e->lock);
    return found;
}

static void loadEffect(JNIEnv *env, jlong h, const char *method, jstring scene, jstring name, jint id, jint type) {
    Engine *e = ENGINE(h);
    char *n = str(env, name), *sc = str(env, scene);
    int found = findEffect(e, n);
    jobject listener;
    trace(e, "%s %s %s %d %d", method, sc, n, id, type);
    free(n);
    free(sc);
    pthread_mutex_lock(&e->lock);
    listener = e->listener == NULL ? NULL : (*env)->NewLocalRef(env, e->listener);
    pthread_mutex_unlock(&e->lock);
    if (listener != NULL) {
        jclass cls = (*env)->GetObjectClass(env, listener);
        jmethodID cb = (*env)->GetMethodID(env, cls, found ? "onEffectLoadComplete" : "onEffectLoadError", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, listener, cb, scene);
        (*env)->DeleteLocalRef(env, listener);
    }
}

FM2(void, updateEffect)(JNIEnv *env, jclass cls, jlong h, jstring scene, jstring name, jint id, jint type) {
    loadEffect(env, h, "updateEffect", scene, name, id, type);
}

FM2(void, addEffect)(JNIEnv *env, jclass cls, jlong h, jstring scene, jstring name, jint id, jint type) {
    loadEffect(env, h, "addEffect", scene, name, id, type);
}

FM2(void, startEngine)(JNIEnv *env, jclass cls, jlong h) { trace(ENGINE(h), "startEngine"); }
FM2(void, stopEngine)(JNIEnv *env, jclass cls, jlong h) { trace(ENGINE(h), "stopEngine"); }
FM2(void, pauseEngine)(JNIEnv *env, jclass cls, jlong h) { trace(ENGINE(h), "pauseEngine"); }
FM2(void, restoreEngine)(JNIEnv *env, jclass cls, jlong h) { trace(ENGINE(h), "restoreEngine"); }
FM2(void, updateEngine)(JNIEnv *env, jclass cls, jlong h) { }

FM2(void, updateSensorAngle)(JNIEnv *env, jclass cls, jlong h, jfloat x, jfloat y, jfloat z) {
    trace(ENGINE(h), "updateSensorAngle %g %g %g", x, y, z);
}

FM2(void, updateLatLng)(JNIEnv *env, jclass cls, jlong h, jdouble lat, jdouble lng) {
    trace(ENGINE(h), "updateLatLng %g %g", lat, lng);
}

FM2(void, setCameraMirror)(JNIEnv *env, jclass cls, jlong h, jboolean mirror) {
    trace(ENGINE(h), "setCameraMirror %d", mirror);
}

FM2(void, pushCameraData)(JNIEnv *env, jclass cls, jlong h, jstring scene, jobject data, jint id) { }
FM2(void, pushDetectData)(JNIEnv *env, jclass cls, jlong h, jstring scene, jobject data, jint id) { }
FM2(void, pushShareTextureId)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint tex, jint w, jint ht) { }

FM2(void, updateIntensity)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type, jfloat v) {
    TRACE_S("updateIntensity", " %d %g", type, v);
}

FM2(void, adjustFaceValue)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type, jfloat eyes, jfloat head, jfloat nose, jfloat zyg) {
    TRACE_S("adjustFaceValue", " %d %g %g %g %g", type, eyes, head, nose, zyg);
}

FM2(void, updateSlimStrength)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type, jfloat v) {
    TRACE_S("updateSlimStrength", " %d %g", type, v);
}

FM2(void, updateFaceBeautifySmooth)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type, jfloat v) {
    TRACE_S("updateFaceBeautifySmooth", " %d %g", type, v);
}

FM2(void, updatePetModelAction)(JNIEnv *env, jclass cls, jlong h, jstring scene, jstring action) {
    char *a = str(env, action);
    TRACE_S("updatePetModelAction", " %s", a);
    free(a);
}

FM2(void, createLogicWinFM2)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint w, jint ht, jboolean out, jboolean mirror) {
    TRACE_S("createLogicWinFM2", " %d %d %d %d", w, ht, out, mirror);
}

FM2(void, destroyLogicWin)(JNIEnv *env, jclass cls, jlong h, jstring scene) {
    TRACE_S("destroyLogicWin", "");
}

FM2(void, setCameraDsp)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint format, jint w, jint ht, jfloat spin) {
    TRACE_S("setCameraDsp", " %d %d %d %g", format, w, ht, spin);
}

FM2(void, openTouchPoint)(JNIEnv *env, jclass cls, jlong h, jstring scene) {
    TRACE_S("openTouchPoint", "");
}

FM2(void, setTouchPoint)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint id, jfloat x, jfloat y) {
    TRACE_S("setTouchPoint", " %d %g %g", id, x, y);
}

FM2(void, createTestNode)(JNIEnv *env, jclass cls, jlong h, jstring scene, jstring model, jint type) {
    char *m = str(env, model);
    TRACE_S("createTestNode", " %s %d", m, type);
    free(m);
}

/* Nothing is rendered, so there is no scene data to read back. */
FM2(jint, fetchSceneData)(JNIEnv *env, jclass cls, jlong h, jstring scene, jobject buf) { return 0; }
FM2(jint, fetchSceneTextureId)(JNIEnv *env, jclass cls, jlong h, jstring scene) { return 0; }
FM2(jint, fetchSceneDataFM2)(JNIEnv *env, jclass cls, jlong h, jstring scene, jobject buf) { return 0; }

FM2(void, setOutSteamInterceptState)(JNIEnv *env, jclass cls, jlong h, jstring scene, jboolean flag) {
    TRACE_S("setOutSteamInterceptState", " %d", flag);
}

FM2(void, clearEffectQueue)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type) {
    TRACE_S("clearEffectQueue", " %d", type);
}

FM2(void, clearEffect)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint type) {
    TRACE_S("clearEffect", " %d", type);
}

FM2(void, createShareTextureLogicWin2)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint src, jint out, jint w, jint ht, jboolean rotate, jboolean mirror) {
    TRACE_S("createShareTextureLogicWin2", " %d %d %d %d %d %d", src, out, w, ht, rotate, mirror);
}

FM2(void, directRender)(JNIEnv *env, jclass cls, jlong h, jstring scene) { }

FM2(void, setOutputTexture)(JNIEnv *env, jclass cls, jlong h, jstring scene, jint tex, jint w, jint ht) {
    TRACE_S("setOutputTexture", " %d %d %d", tex, w, ht);
}
