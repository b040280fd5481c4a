// Stand-in for the headset's system service PvrManager: keeps the brightness level that was set,
// and sets system properties in the stand-in property store through setprop.
package com.pvr;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class PvrManager {
    private static final String TAG = "PvrManager";
    private static PvrManager instance;
    private int[] brightnessLevel = new int[2];

    public static synchronized PvrManager getInstance(Context context) {
        if (instance == null) {
            instance = new PvrManager();
        }
        return instance;
    }

    public int[] getScreenbBrightnessLevel() {
        return brightnessLevel.clone();
    }

    public void setCurrentScreenBrightnessLevel(int vrBrightness, int logicBrightness) {
        brightnessLevel = new int[] {vrBrightness, logicBrightness};
    }

    /** Feature 100 takes "name,value" and sets that system property. */
    public void setSystemFeatures(int feature, String value) {
        if (feature != 100) {
            return;
        }
        String[] property = value.split(",", 2);
        try {
            Runtime.getRuntime().exec(new String[] {"setprop", property[0], property[1]}).waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "setprop " + value, e);
        }
    }
}
