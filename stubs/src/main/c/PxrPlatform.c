/* Stand-in for the headset's native library PxrPlatform: the two callbacks of
 * com.brilerel.aosoperation.SysActivity print what they got to the Android log. */
#include <jni.h>
#include <stdio.h>

static void logi(JNIEnv *env, const char *what, jint value) {
    char message[64];
    snprintf(message, sizeof message, "%s %d", what, value);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "PxrPlatform"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_brilerel_aosoperation_SysActivity_NativeBatteryChange(JNIEnv *env, jclass c, jint level) {
    logi(env, "NativeBatteryChange", level);
}

JNIEXPORT void JNICALL Java_com_brilerel_aosoperation_SysActivity_NativeLogLevelChange(JNIEnv *env, jclass c, jint logLevel) {
    logi(env, "NativeLogLevelChange", logLevel);
}
