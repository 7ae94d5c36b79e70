/*
 * Stand-in for libnative-lib, the app's native library that hands CustomActivity the two download addresses.
 * It holds no real address and decodes nothing: each method returns the Java system property that a run or a
 * test sets to a server on this machine (sky.orbitData2.url, sky.addOrbitData.url), else a loopback address
 * where nothing listens.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, "http://127.0.0.1:9/"));
}

JNIEXPORT jstring JNICALL
Java_jp_gr_java_1conf_siranet_sky_CustomActivity_orbitData2FromJNI(JNIEnv *env, jobject thiz) {
    return property(env, "sky.orbitData2.url");
}

JNIEXPORT jstring JNICALL
Java_jp_gr_java_1conf_siranet_sky_CustomActivity_addOrbitDataFromJNI(JNIEnv *env, jobject thiz) {
    return property(env, "sky.addOrbitData.url");
}
