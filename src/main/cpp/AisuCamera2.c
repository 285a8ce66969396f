/*
 * Native half of CameraBridge: keeps the application Context that initialize hands over, as a JNI
 * global reference, for the native side.
 */
#include <jni.h>

static jobject application;

JNIEXPORT void JNICALL
Java_xin_aisu_camera2_CameraBridge_nativeBind(JNIEnv *env, jclass type, jobject context) {
    // initialize may run again; the Context held before is dropped.
    if (application != NULL) (*env)->DeleteGlobalRef(env, application);
    application = (*env)->NewGlobalRef(env, context);
}
