package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class SysActivity {

    private static final String PVR_ACTION_LOG_LEVEL = "android.intent.action.loglevel_refresh";
    static {System.loadLibrary("PxrPlatform");}
    static int batteryvalue = 0;
    private static AudioManager mam = null;
    static boolean registeredReceiver = false;
    public static String GetDevice(){
        return Build.DEVICE;
    }
    public static int isPICODevice(){
        Log.d("SysActivity", "isPICODevice: "+Build.DEVICE);
        return Build.DEVICE.toUpperCase().contains("PICO") ? 1 : 0;
    }

    public static int getHmdBatteryLevel(Activity activity){
        BatteryManager batteryManager = (BatteryManager)activity.getSystemService(Context.BATTERY_SERVICE);
        int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return currentLevel;
    }

    public static int getIntMetaData(String dataName, Activity activity) {
        int renderConfigQuality = 0;

        try {

            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            renderConfigQuality = appInfo.metaData.getInt(dataName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return renderConfigQuality;
    }

    public static int getIntMetaData(String dataName, Context context){
        int value = 0;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
          value = applicationInfo.metaData.getInt(dataName);
        }catch (PackageManager.NameNotFoundException e){
            throw new RuntimeException(e);
        }
        return value;
    }


    public static native void NativeBatteryChange( int level);

    public static native void NativeLogLevelChange(int logLevel);

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static void registerReceiver(Activity activity) {
        if(!registeredReceiver) {
            registeredReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(PVR_ACTION_LOG_LEVEL);
            activity.registerReceiver(Receiver,filter,null,null,Context.RECEIVER_EXPORTED);
        }
    }

    public static void unregisterReceiver(Activity activity) {
        if(registeredReceiver) {
            registeredReceiver = false;
            activity.unregisterReceiver(Receiver);
        }
    }

    public static BroadcastReceiver Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int   curpower = level*100/scale;
                if(batteryvalue != curpower){
                    NativeBatteryChange(curpower);
                    batteryvalue = curpower;
                }
            }

            else if(PVR_ACTION_LOG_LEVEL.equals(action)){
                int xrUnityLogLevel = intent.getIntExtra("xrUnityLogLevel", -1);
                Log.i("SysActivity", "SDKLoglevelChanged  ,xrUnityLogLevel-- "+xrUnityLogLevel);
                NativeLogLevelChange(xrUnityLogLevel);
            }
        }
    };

    public static void pxr_InitAudioDevice(Context context) {
        mam = (AudioManager) context.getSystemService("audio");
    }

    static public int pxr_GetMaxAudionumber() {
        int audionubermax = mam.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return audionubermax;
    }

    static public int pxr_GetAudionumber() {
        int audionuber = mam.getStreamVolume(AudioManager.STREAM_MUSIC);

        return audionuber;
    }

    static public void pxr_UpAudio() {
        //调整音量，方向是调大、一次调一小格、同时播放提示音
        mam.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
    }

    static public void pxr_DownAudio() {
        //调整音量，方向是调小、一次调一小格、同时播放提示音
        mam.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
    }

    static public void pxr_ChangeAudio(int numberchanged) {
        int audionubermax = pxr_GetMaxAudionumber();
        if (numberchanged < 0) {
            mam.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
        } else if (numberchanged >= audionubermax) {
            mam.setStreamVolume(AudioManager.STREAM_MUSIC, audionubermax, AudioManager.FLAG_PLAY_SOUND);
        } else {
            mam.setStreamVolume(AudioManager.STREAM_MUSIC, numberchanged, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private static boolean loadRes(Activity context){
        if(!VRResUtils.inited){
            VRResUtils.loadRes(context);
        }
        return VRResUtils.inited;
    }

    public static String getObjectOrArray(Activity activity, String id, int type) {
        loadRes(activity);
        return  VRResUtils.getObjectArray(id, type);
    }

}
