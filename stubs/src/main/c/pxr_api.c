/* Stand-in for the headset's native library pxr_api, the natives of com.ralrara.xrlib.PicovrSDK.
 * Status calls succeed; the serial number and config properties come from the stand-in property
 * store through getprop and setprop. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

/* The value of property key, or def when it is unset. */
static jstring getprop(JNIEnv *env, jstring key, jstring def) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    char cmd[512], value[512] = "";
    snprintf(cmd, sizeof cmd, "getprop '%s'", name);
    (*env)->ReleaseStringUTFChars(env, key, name);
    FILE *out = popen(cmd, "r");
    if (out != NULL) {
        if (fgets(value, sizeof value, out) == NULL) value[0] = '\0';
        pclose(out);
    }
    value[strcspn(value, "\n")] = '\0';
    return value[0] ? (*env)->NewStringUTF(env, value) : def;
}

JNIEXPORT jint JNICALL Java_com_ralrara_xrlib_PicovrSDK_pluginInit(JNIEnv *env, jclass c, jobject activity) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrara_xrlib_PicovrSDK_setControllerEventCallback(JNIEnv *env, jclass c, jboolean enable) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrara_xrlib_PicovrSDK_ResetSensor(JNIEnv *env, jclass c, jint flag) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrara_xrlib_PicovrSDK_setPresentationFlag(JNIEnv *env, jclass c, jboolean flag) { return 0; }
JNIEXPORT void JNICALL Java_com_ralrara_xrlib_PicovrSDK_setJniActivity(JNIEnv *env, jclass c) {}
JNIEXPORT jint JNICALL Java_com_ralrara_xrlib_PicovrSDK_setEnableCpt(JNIEnv *env, jclass c, jboolean enable) { return 0; }

JNIEXPORT jstring JNICALL Java_com_ralrara_xrlib_PicovrSDK_getSerialNumber(JNIEnv *env, jclass c) {
    return getprop(env, (*env)->NewStringUTF(env, "ro.serialno"), NULL);
}

JNIEXPORT jstring JNICALL Java_com_ralrara_xrlib_PicovrSDK_getConfigProperty(JNIEnv *env, jclass c,
        jstring key, jint type, jstring version, jstring defaultValue) {
    return getprop(env, key, defaultValue);
}

JNIEXPORT jboolean JNICALL Java_com_ralrara_xrlib_PicovrSDK_setConfigProperty(JNIEnv *env, jclass c,
        jstring key, jint type, jstring value, jstring defaultValue, jstring version, jint valueType) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    char cmd[1024];
    snprintf(cmd, sizeof cmd, "setprop '%s' '%s'", name, text);
    (*env)->ReleaseStringUTFChars(env, key, name);
    (*env)->ReleaseStringUTFChars(env, value, text);
    int status = system(cmd);
    return WIFEXITED(status) && WEXITSTATUS(status) == 0;
}
