/*
 * Static bridge that lets a native or engine host run device operations. It covers music-stream
 * volume, screen brightness (per window, as a system setting, and through PvrManager), proximity
 * readings, one-shot system-property flags, the secure-window flag, resource lookups through
 * VRResUtils, manifest meta-data and device info. All state lives in static fields shared by every
 * caller. pxr_InitAudioDevice must run before the audio and brightness-level calls, and
 * initPsensor must run before getPsensorState returns readings. registerReceiver forwards battery
 * percentage and log-level broadcasts to the native functions until unregisterReceiver is called.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.pvr.PvrManager;
import com.ralrara.xrlib.PicovrSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SysActivity {

    private static final String PVR_ACTION_LOG_LEVEL = "android.intent.action.loglevel_refresh";
    static {System.loadLibrary("PxrPlatform");}
    /**
     * Last battery percentage sent to native code; it starts at 0, so a first reading of exactly
     * 0% is not forwarded.
     */
    static int batteryvalue = 0;
    /**
     * Guards against registering or unregistering Receiver twice.
     */
    static boolean registeredReceiver = false;
    private static AudioManager mAudioManager = null;
    private static PvrManager mPvrManager = null;
    private static SensorManager mSensorManager;
    private static Sensor mProximitySensor = null;
    /**
     * Holds -1 until the first proximity event arrives.
     */
    private static int mPsensorState = -1;

    private static final String TAG = "SysActivity";
    private static Activity myactivity = null;
    public static int pSensorstate = -1;

    //PXR
    public static void pxr_ChangeAudio(int audionumber)
    {
        // Clamps to 0..max: with max 15, a request of 20 sets 15 and -3 sets 0.
        // pxr_InitAudioDevice must have run first, or mAudioManager is null.
        int max = pxr_GetMaxAudionumber();
        if(audionumber < 0)
        {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,AudioManager.FLAG_PLAY_SOUND);
        }else if(audionumber >= max) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_PLAY_SOUND);
        } else{
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audionumber,AudioManager.FLAG_PLAY_SOUND);
        }
    }
    public static void pxr_UpAudio()
    {
        // Moves the volume by one system step; at the top or bottom the system keeps it in range.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
    }
    public static void pxr_DownAudio()
    {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
    }
    public static int pxr_GetAudionumber()
    {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    public static int pxr_GetMaxAudionumber()
    {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int pxr_GetScreen_Brightness(Context context)
    {
        Log.i(TAG, "============get current birghtness==========");
        int value = 0;
        try {
            // Reads the system-wide value; if the setting is absent, the exception is logged and 0
            // is returned.
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void pxr_setAPPScreen_Brightness(Activity act,int progress)
    {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        // Maps a 0..255 progress onto the window's 0..1 scale; for example, 128 gives 128/255 ≈
        // 0.502. This affects only this activity's window, not the system setting.
        lp.screenBrightness = progress * (1f / 255f);
        Log.d(TAG,"set  lp.screenBrightness == " + lp.screenBrightness);
        act.getWindow().setAttributes(lp);
    }

    public static void pxr_SetScreen_Brightness(int systemBrightness, Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, writing system settings needs a user grant, so this opens the
            // system grant screen in a new task.
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        // startActivity returns at once, before the user has chosen. When the grant screen was
        // just opened, this check usually still fails and nothing is written until a later call.
        if (Settings.System.canWrite(context)){
            Log.i(TAG, "============set screen birghtness========== " + systemBrightness);
            // Clamps to 0..255: 300 writes 255 and -5 writes 0.
            if (systemBrightness >= 0 && systemBrightness <= 255) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, systemBrightness);
            }
            else if (systemBrightness < 0) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            }
            else if (systemBrightness > 255) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            }
        }
    }

    public static int[] getScreenBrightnessLevel() {
        Log.i(TAG, "============get current birghtnesslevel==========");
        int[] ret = null;
        // mPvrManager is set only by pxr_InitAudioDevice, so this returns null before that call.
        if (mPvrManager != null) {
            ret = mPvrManager.getScreenbBrightnessLevel();
        } else {
            Log.e(TAG, "getScreenBrightnessLevel, PvrManager is null.");
        }
        return ret;
    }

    public static void setScreenBrightnessLevel(int vrBrightness, int logicBrightness) {
        Log.i(TAG, "============set current birghtnesslevel==========" + " " + vrBrightness + "," + logicBrightness);
        if (mPvrManager != null) {
            mPvrManager.setCurrentScreenBrightnessLevel(vrBrightness, logicBrightness);
        } else {
            Log.e(TAG, "setScreenBrightnessLevel, PvrManager is null.");
        }
    }

    /**
     * Despite its name, this also fetches the PvrManager that the brightness-level methods depend
     * on.
     */
    public static void pxr_InitAudioDevice(Context context)
    {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mPvrManager = PvrManager.getInstance(context);

    }

    public static String getDeviceSN()
    {
        // Below API 26 the serial comes from Build.SERIAL; from API 26 on, the SDK call is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        } else {
            return PicovrSDK.getSerialNumber();
        }
    }

    public static void initPsensor(Activity act){
        // The manager and sensor are fetched lazily and kept for later calls.
        if (mSensorManager == null)
            mSensorManager = (SensorManager)act.getSystemService(Context.SENSOR_SERVICE);

        if (mProximitySensor == null) {
            mProximitySensor = mSensorManager.getDefaultSensor( Sensor.TYPE_PROXIMITY);
        }

        // Rate is SENSOR_DELAY_UI; readings reach mPsensorState through mSensorListener until
        // unregisterListener is called.
        mSensorManager.registerListener(mSensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
    }
    public static int getPsensorState(){
        return mPsensorState;
    }

    public static SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_PROXIMITY:
                    // Keeps the first value (the proximity distance) truncated to an int, so 4.9
                    // becomes 4.
                    mPsensorState = (int) event.values[0];
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public static void unregisterListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    /**
     * 检查6dof服务是否被关闭
     * 如果实际该flag有设置,则表示6dof服务被关闭
     */
    public static boolean isService6dofStopped(Context context) {
        // The property is read by running the getprop shell command rather than through an API.
        String isServiceStopped = getService6dofStoppedFlag();
        // The flag is one-shot: a "true" value (case-insensitive) is cleared below, so the next
        // call returns false unless the property is set again.
        if ("true".equalsIgnoreCase(isServiceStopped)) {
            cleanService6dofStoppedFlag(context);
            return true;
        }
        return false;
    }

    /**
     * 清除6dof服务关闭的标志位
     */
    private static void cleanService6dofStoppedFlag(Context context) {
        PvrManager pvrManager = PvrManager.getInstance(context);
        if (pvrManager != null) {
            // Writes the property back as "key,false"; the meaning of feature id 100 is defined by
            // PvrManager.
            pvrManager.setSystemFeatures(100, "pvr.service.6dof.stopped,false");
            Log.e(TAG, "Boundary6Dof stopped mPvrManager.setSystemFeatures.");
        } else {
            Log.e(TAG, "PvrManager getInstance fail");
            Log.e(TAG, "Boundary6Dof not stopped mPvrManager.setSystemFeatures.");
        }
    }

    /**
     * 从系统属性中获取服务关闭的标志位
     * "pvr.service.6dof.stopped"
     */
    private static String getService6dofStoppedFlag() {
        Process process = null;
        String service6dofStoppedFlag = null;

        try {
            process = Runtime.getRuntime().exec("getprop pvr.service.6dof.stopped");
            InputStream inputStream = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(inputStream);
            BufferedReader input = new BufferedReader(ir);
            try {
                // Only the first line of the command output is kept.
                service6dofStoppedFlag = input.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream.close();
            ir.close();
            input.close();
            // Streams are closed and the process is destroyed only when no IOException was thrown
            // before this point.
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Empty output, which getprop gives for an unset property, is turned into null so callers
        // see one "absent" value.
        if (service6dofStoppedFlag == null || service6dofStoppedFlag.isEmpty()) {
            return null;
        }

        return service6dofStoppedFlag;
    }

    public static boolean isHead6dofReset(Context context) {
        String isHeadReset = getHead6dofResetFlag();
        // Same one-shot pattern as isService6dofStopped, using the restarted property.
        if ("true".equalsIgnoreCase(isHeadReset)) {
            cleanHead6dofResetFlag(context);
            return true;
        }
        return false;
    }

    /**
     * 清除6dof服务重启的标志位
     */
    private static void cleanHead6dofResetFlag(Context context) {
        PvrManager pvrManager = PvrManager.getInstance(context);
        if (pvrManager != null) {
            // Resets the restarted flag so the next isHead6dofReset call returns false.
            pvrManager.setSystemFeatures(100, "pxr.service.6dof.restarted,false");
        } else {
            Log.e(TAG, "PvrManager getInstance fail");
        }
    }

    /**
     * 从系统属性中获取服务重启的标志位
     * "pxr.service.6dof.restarted"
     */
    private static String getHead6dofResetFlag() {
        Process process = null;
        String head6dofResetFlag = null;

        try {
            process = Runtime.getRuntime().exec("getprop pxr.service.6dof.restarted");
            InputStream inputStream = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(inputStream);
            BufferedReader input = new BufferedReader(ir);
            try {
                head6dofResetFlag = input.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream.close();
            ir.close();
            input.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (head6dofResetFlag == null || head6dofResetFlag.isEmpty()) {
            return null;
        }

        return head6dofResetFlag;
    }

    /**
     * 从系统属性中获取手机序列号
     * "ro.serialno"
     */
    private static String getSerialNum() {
        Process process = null;
        String snum = null;

        try {
            // Reads the serial from the ro.serialno property.
            process = Runtime.getRuntime().exec("getprop ro.serialno");
            InputStream inputStream = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(inputStream);
            BufferedReader input = new BufferedReader(ir);
            try {
                snum = input.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream.close();
            ir.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Unlike the flag readers, an empty first line is returned as "" rather than null, and a
        // failed command returns null.
        return snum;
    }

    public static boolean secure = false;
    public static void SetSecure(Activity act,boolean enable)
    {
        // Stored statically because the Runnables below read the activity from this field.
        myactivity = act;
        if(act == null)
        {
            Log.i(TAG, "SetSecure  Activity is null");
            return;
        }

        if (enable) {
            // Window flags are changed on the UI thread, so the change happens later, not within
            // this call.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i(TAG, "SetSecure  true");
                    myactivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                }
            });

        } else {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    Log.i(TAG, " SetSecure false ");
                    myactivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }
        // Runs on the calling thread right away, possibly before the window flag is applied; a
        // null activity returns before this line.
        PicovrSDK.SetEnableCpt(enable);
    }
    public static final int REQUEST_EXTERNAL_STORAGE = 0;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static void verifyStoragePermissions(Activity activity) {
        try {
            // Only READ is checked, but both storage permissions are requested when it is missing.
            int permission = activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // apply dynamic permission, activity.requestPermission will pop up permission application panel dialog box
                activity.requestPermissions(
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            } else {
                Log.i(TAG,"has android.permission.READ_EXTERNAL_STORAGE this");
                // all permissions application successful
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Loads the VR resources once
    private static boolean loadRes(Activity activity) {
        if (!VRResUtils.inited) {
            // If loading leaves inited false, the next getter call tries again; callers ignore the
            // returned flag.
            VRResUtils.loadRes(activity);
        }
        return VRResUtils.inited;
    }

    /**
     * Get color resources
     * @param activity, name
     */
    public static int getColorRes(Activity activity, String name){
        // Each getter loads resources first, so no separate init call is needed before lookups.
        loadRes(activity);
        return VRResUtils.getColorRes(name);
    }

    public static int getConfigInt(Activity activity, String name){
        loadRes(activity);
        return VRResUtils.getConfigInt(name);
    }

    public static String getConfigString(Activity activity, String name){
        loadRes(activity);
        return VRResUtils.getConfigString(name);
    }

    public static String getDrawableLocation(Activity activity, String name){
        loadRes(activity);
        return VRResUtils.getDrawableLocation(name);
    }

    public static int getTextSize(Activity activity,String name){
        loadRes(activity);
        return VRResUtils.getTextSize(name);
    }

    public static String getLangString(Activity activity, String name) {
        loadRes(activity);
        return VRResUtils.getLangString(name);
    }
    /**
     * common APIs
     */
    public static String getStringValue(Activity activity,String id,int type){
        loadRes(activity);
        return VRResUtils.getStringValue(id , type);
    }

    public static int getIntValue(Activity activity,String id,int type){
        loadRes(activity);
        return VRResUtils.getIntValue(id , type);
    }

    public static float getFloatValue(Activity activity,String id){
        loadRes(activity);
        // The type is fixed to VRResUtils.TYPE_VALUE, unlike getStringValue and getIntValue, which
        // take it from the caller.
        return VRResUtils.getFloatValue(id , VRResUtils.TYPE_VALUE);
    }
    public static String getObjectOrArray(Activity activity,String id,int type){
        loadRes(activity);
        return VRResUtils.getObjectArray(id,type);
    }

    public static int getCharSpace(Activity activity, String name) {
        loadRes(activity);
        return VRResUtils.getCharSpace(name);
    }

    /**
     * Get the meta-data
     * @param name
     * @param activity
     */
    public static String getStringMetaData(String name, Activity activity) {
        String result = "";
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields null from the Bundle, a manifest without meta-data yields "", and
            // an unknown package yields "0".
            if (appInfo.metaData != null) {
                result = appInfo.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "0";
        }
        return result;
    }

    /**
     * @param name
     * @param activity
     * @return int type
     */
    public static int getIntMetaData(String name, Activity activity) {
        int result = 0;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key, so 0 cannot be told apart from a stored
            // 0. A manifest without meta-data also gives 0.
            if (appInfo.metaData != null) {
                result = appInfo.metaData.getInt(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static int getIntMetaData(String key, Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Unlike the Activity overload, an unknown package here throws a RuntimeException
            // instead of returning 0.
            return appInfo.metaData == null ? 0 : appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
           throw new RuntimeException(e);
        }
    }
    public static int getHmdBatteryLevel(Activity activity) {
        BatteryManager manager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // Returns the remaining charge as a percentage of full capacity.
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static String GetDevice(){
        return Build.DEVICE;
    }
    public static int isPICODevice(){
        Log.d(TAG, "isPICODevice: "+Build.DEVICE);
        // Upper-cases the device name so the substring match ignores case; it returns 1 or 0
        // rather than a boolean.
        return Build.DEVICE.toUpperCase().contains("PICO") ? 1 : 0;
    }

    public static native void NativeBatteryChange( int level);

    public static native void NativeLogLevelChange(int logLevel);

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static void registerReceiver(Activity activity) {
        if(!registeredReceiver) {
            // The flag is set before registering, so a second call returns without registering
            // again.
            registeredReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(PVR_ACTION_LOG_LEVEL);
            // RECEIVER_EXPORTED lets broadcasts from other apps, such as the log-level action,
            // reach this receiver. It needs API 33, hence the annotation.
            activity.registerReceiver(Receiver,filter,null,null,Context.RECEIVER_EXPORTED);
        }
    }

    public static void unregisterReceiver(Activity activity) {
        if(registeredReceiver) {
            registeredReceiver = false;
            // Must get the same activity used in registerReceiver, since the receiver is
            // registered on that context.
            activity.unregisterReceiver(Receiver);
        }
    }

    public static BroadcastReceiver Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer percentage, truncated; for example, level 37 with scale 40 gives 3700/40
                // = 92.
                int   curpower = level*100/scale;
                // Native code is called only when the percentage changes, not on every battery
                // broadcast.
                if(batteryvalue != curpower){
                    NativeBatteryChange(curpower);
                    batteryvalue = curpower;
                }
            }

            else if(PVR_ACTION_LOG_LEVEL.equals(action)){
                // Falls back to -1 when the extra is missing, and that value is still forwarded to
                // native code.
                int xrUnityLogLevel = intent.getIntExtra("xrUnityLogLevel", -1);
                Log.i(TAG, "SDKLoglevelChanged  ,xrUnityLogLevel-- "+xrUnityLogLevel);
                NativeLogLevelChange(xrUnityLogLevel);
            }
        }
    };
}
