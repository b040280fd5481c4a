/*
 * Loads the native pxr_api library when the class is first used and exposes its entry points as
 * static native methods. The capitalized wrappers forward each call, and all of them except
 * SetEnableCpt discard the native int status. useNewConfigService reads one config property
 * through getConfigProperty.
 */
package com.ralrara.xrlib;

import android.util.Log;

public class PicovrSDK {
    static {
        // This runs before any native method can bind, so a load failure makes class
        // initialization fail and leaves every method here unusable.
        System.loadLibrary("pxr_api");
    }

    public static native int pluginInit(Object activity);

    public static native int setControllerEventCallback(boolean enable);

    public static native int ResetSensor(int flag);

    public static native int setPresentationFlag(boolean flag);

    public static native String getConfigProperty(String key, int type, String version, String defaultValue);

    public static native boolean setConfigProperty(String key, int type, String value, String defaultValue, String version, int valueType);

    public static native String getSerialNumber();

    public static native void setJniActivity();

    public static native int setEnableCpt(boolean enable);

    public static void PluginInit(Object activity) {
        pluginInit(activity);
    }

    public static void SetControllerEventCallback(boolean enable) {
        setControllerEventCallback(enable);
    }

    public static void InitJavaVM() {
        // Only logs and calls no native code.
        Log.i("PxrSDK","InitJavaVM");
    }

    public static void resetSensor(int flag) {
        ResetSensor(flag);
    }

    public static void SetPresentationFlag(boolean flag) {
        setPresentationFlag(flag);
    }

    public static int SetEnableCpt(boolean enable) {
        return setEnableCpt(enable);
    }

    // The new config service is used when the compatibility property reads "0"; unset keeps the old.
    public static boolean useNewConfigService() {
        String result = getConfigProperty("s.d.k", 0, "sdk_basic_config_compatible", null);
        // Calling equals on the literal keeps a null result from throwing, so null falls through
        // to false.
        if ("0".equals(result)) {
            return true;
        }
        return false;
    }
}
