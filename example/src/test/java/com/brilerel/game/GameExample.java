/*
 * Runs every job of the plug-in in the order a game would and prints each result, followed by the
 * log lines that the native side, the Unity object and the game callback received since the
 * previous call. The start of play sets the device name, battery capacity, proximity sensor,
 * installed verify package, bound verify service, a starting brightness of 128 and a denied
 * write-settings grant. The calls then go through audio, brightness, properties, the proximity
 * sensor, the 6dof flags, the secure window, resources, metadata, device identity, broadcasts, the
 * SDK and verification. Nothing is asserted; show only prints.
 */
package com.brilerel.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.brilerel.aosoperation.NativeVerfyInterface;
import com.brilerel.aosoperation.SysActivity;
import com.brilerel.aosoperation.VRResUtils;
import com.brilerel.aosoperation.VerifyTool;
import com.pvr.verify.VerifyService;
import com.ralrara.xrlib.PicovrSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Plays the game's side: calls each job of the plug-in as the Unity game would and prints what
 * came back. Robolectric stands in for the headset; the stubs module for its services. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Only log lines under these tags are printed: native-side notifications, messages to the
     * Unity object and the game callback registered before verification.
     */
    private static final List<String> SHOWN = List.of("PxrPlatform", "UnityPlayer", "Game");
    /**
     * Count of log entries already printed, so each show prints only what the last call produced.
     */
    private int logged;

    private void show(String call, Object result) {
        System.out.println(call + " -> " + result);
        // What the native side, Unity and the game's own callback received since the last call.
        ShadowLog.getLogs().stream().skip(logged).filter(item -> SHOWN.contains(item.tag))
                .forEach(item -> System.out.println("    " + item.tag + ": " + item.msg));
        // Taken after printing, so lines logged by show's own caller before the next call are the
        // next ones printed.
        logged = ShadowLog.getLogs().size();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String setprop(String name, String value) throws Exception {
        // Waiting for the command makes sure the property is stored before the call that reads it.
        Runtime.getRuntime().exec(new String[] {"setprop", name, value}).waitFor();
        // The returned text starts the printed label, so each line shows which property was set
        // just before the call.
        return name + "=" + value;
    }

    @Test
    public void play() throws Exception {
        // The headset: its name, battery, proximity sensor, verify service and screen brightness.
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setDevice("PICO4");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        PackageInfo verifyPackage = new PackageInfo();
        verifyPackage.packageName = VerifyTool.VERIFY_SERVCIE_PKG;
        shadowOf(app.getPackageManager()).installPackage(verifyPackage);
        Intent verify = new Intent(VerifyTool.VERIFY_SERVCIE_ACTION).setPackage(VerifyTool.VERIFY_SERVCIE_PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(verify,
                new ComponentName(VerifyTool.VERIFY_SERVCIE_PKG, VerifyService.class.getName()),
                Robolectric.setupService(VerifyService.class).onBind(verify));
        // Brightness starts at 128, so the denied write of 200 below should still read 128.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The grant is denied first, so the first brightness write shows the request for the
        // settings screen instead of a write.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        SysActivity.pxr_InitAudioDevice(game);
        show("pxr_GetMaxAudionumber", SysActivity.pxr_GetMaxAudionumber());
        SysActivity.pxr_ChangeAudio(20);
        show("pxr_ChangeAudio(20), pxr_GetAudionumber", SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_UpAudio();
        show("pxr_UpAudio, pxr_GetAudionumber", SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_DownAudio();
        show("pxr_DownAudio, pxr_GetAudionumber", SysActivity.pxr_GetAudionumber());

        SysActivity.pxr_SetScreen_Brightness(200, game);
        show("pxr_SetScreen_Brightness(200) without the grant, pxr_GetScreen_Brightness",
                SysActivity.pxr_GetScreen_Brightness(game) + ", asked for " + shadowOf(app).getNextStartedActivity().getAction());
        // The grant is given here, so the write of 300 goes through and is clamped to 255.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        SysActivity.pxr_SetScreen_Brightness(300, game);
        show("pxr_SetScreen_Brightness(300) with the grant, pxr_GetScreen_Brightness", SysActivity.pxr_GetScreen_Brightness(game));
        SysActivity.pxr_setAPPScreen_Brightness(game, 128);
        // Worked: 128 becomes 128 / 255 ≈ 0.502 in the window attribute, which takes 0 to 1.
        show("pxr_setAPPScreen_Brightness(128), window screenBrightness", game.getWindow().getAttributes().screenBrightness);
        SysActivity.setScreenBrightnessLevel(3, 120);
        show("setScreenBrightnessLevel(3, 120), getScreenBrightnessLevel", Arrays.toString(SysActivity.getScreenBrightnessLevel()));

        show(setprop("ro.serialno", "PA7L10MGH1234") + ", getDeviceSN", SysActivity.getDeviceSN());

        SysActivity.initPsensor(game);
        show("initPsensor, getPsensorState", SysActivity.getPsensorState());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        // The value 0.0 is truncated to the int state 0, which is what the game reads.
        show("proximity event 0.0, getPsensorState", SysActivity.getPsensorState());
        SysActivity.unregisterListener();
        show("unregisterListener, listening", shadowOf(sensors).hasListener(SysActivity.mSensorListener));

        // Each flag is reported once: the second call of each pair prints false because the first
        // wrote false back.
        show(setprop("pvr.service.6dof.stopped", "true") + ", isService6dofStopped", SysActivity.isService6dofStopped(game));
        show("isService6dofStopped again", SysActivity.isService6dofStopped(game));
        show(setprop("pxr.service.6dof.restarted", "true") + ", isHead6dofReset", SysActivity.isHead6dofReset(game));
        show("isHead6dofReset again", SysActivity.isHead6dofReset(game));

        SysActivity.SetSecure(game, true);
        show("SetSecure(true), FLAG_SECURE", (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        SysActivity.SetSecure(game, false);
        show("SetSecure(false), FLAG_SECURE", (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        show("getColorRes(text_primary)", Integer.toHexString(SysActivity.getColorRes(game, "text_primary")));
        show("getConfigInt(dialog_timeout)", SysActivity.getConfigInt(game, "dialog_timeout"));
        show("getConfigString(theme)", SysActivity.getConfigString(game, "theme"));
        show("getDrawableLocation(main_screen_logo)", SysActivity.getDrawableLocation(game, "main_screen_logo"));
        show("getTextSize(title_size)", SysActivity.getTextSize(game, "title_size"));
        show("getLangString(main_screen_text)", SysActivity.getLangString(game, "main_screen_text"));
        // boundary_confirm is missing from the English table, so this value comes from
        // default_lang.
        show("getLangString(boundary_confirm), from default_lang", SysActivity.getLangString(game, "boundary_confirm"));
        show("getStringValue(" + VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_TEXT + ", TYPE_TEXT)",
                SysActivity.getStringValue(game, VRResUtils.ResID.ID_LGP_PERMISSION_TOAST.ID_TEXT, VRResUtils.TYPE_TEXT));
        show("getIntValue(" + VRResUtils.ResID.ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTSIZE + ", TYPE_TEXTSIZE)",
                SysActivity.getIntValue(game, VRResUtils.ResID.ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTSIZE, VRResUtils.TYPE_TEXTSIZE));
        show("getFloatValue(config.boundary_dialog.scale)", SysActivity.getFloatValue(game, "config.boundary_dialog.scale"));
        show("getObjectOrArray(config.boundary_dialog.buttons, TYPE_OBJECTARRAY)",
                SysActivity.getObjectOrArray(game, "config.boundary_dialog.buttons", VRResUtils.TYPE_OBJECTARRAY));
        show("getCharSpace(title_space)", SysActivity.getCharSpace(game, "title_space"));
        // Switching to zh_CN and calling onConfigChanged reloads the Chinese text; the default
        // locale is set back afterwards because it is JVM-wide.
        Locale.setDefault(Locale.CHINA);
        VRResUtils.onConfigChanged(game);
        show("locale zh_CN, onConfigChanged, getLangString(main_screen_text)", SysActivity.getLangString(game, "main_screen_text"));
        Locale.setDefault(Locale.US);

        show("getStringMetaData(pvr.app.type)", SysActivity.getStringMetaData("pvr.app.type", game));
        show("getIntMetaData(enable_cpu_level, activity)", SysActivity.getIntMetaData("enable_cpu_level", game));
        show("getIntMetaData(enable_cpu_level, context)", SysActivity.getIntMetaData("enable_cpu_level", (Context) app));
        show("getHmdBatteryLevel", SysActivity.getHmdBatteryLevel(game));
        show("GetDevice", SysActivity.GetDevice());
        show("isPICODevice", SysActivity.isPICODevice());

        SysActivity.registerReceiver(game);
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        idle();
        show("registerReceiver, battery broadcast 40/100", "delivered");
        // The same 40/100 again is 40 percent unchanged, so no second battery notification should
        // be printed.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100));
        idle();
        show("battery broadcast 40/100 again", "delivered");
        // The xrUnityLogLevel extra carries the level that the native side is sent.
        game.sendBroadcast(new Intent("android.intent.action.loglevel_refresh").putExtra("xrUnityLogLevel", 3));
        idle();
        show("log-level broadcast 3", "delivered");
        SysActivity.unregisterReceiver(game);
        // Called before the SDK part, so later broadcasts no longer reach the receiver.
        show("unregisterReceiver", "done");

        PicovrSDK.InitJavaVM();
        PicovrSDK.setJniActivity();
        PicovrSDK.PluginInit(game);
        PicovrSDK.SetControllerEventCallback(true);
        PicovrSDK.resetSensor(1);
        PicovrSDK.SetPresentationFlag(true);
        show("InitJavaVM, setJniActivity, PluginInit, SetControllerEventCallback, resetSensor, SetPresentationFlag", "done");
        show("SetEnableCpt(true)", PicovrSDK.SetEnableCpt(true));
        // Storing 0 under s.d.k is what makes useNewConfigService print true below.
        show("setConfigProperty(s.d.k, 0)", PicovrSDK.setConfigProperty("s.d.k", 0, "0", null, "sdk_basic_config_compatible", 0));
        show("getConfigProperty(s.d.k)", PicovrSDK.getConfigProperty("s.d.k", 0, "sdk_basic_config_compatible", null));
        show("useNewConfigService", PicovrSDK.useNewConfigService());
        show("getSerialNumber", PicovrSDK.getSerialNumber());

        // The callback logs under the Game tag, so show prints each verification report next to
        // the UnityPlayer message.
        VerifyTool.registerCallback(new NativeVerfyInterface() {
            public void verifyCallback(int code) { Log.i("Game", "verifyCallback(" + code + ")"); }
            public void bindSuccessCallback() { Log.i("Game", "bindSuccessCallback()"); }
        });
        VerifyTool tool = new VerifyTool();
        show("checkAppInstalled(com.pvr.verify)", VerifyTool.checkAppInstalled(game, VerifyTool.VERIFY_SERVCIE_PKG));
        // VerifyReceiver becomes the Unity object for reports, and idle lets the connection
        // callback run so the bound reports appear.
        boolean bound = tool.bindVerifyService(game, "VerifyReceiver");
        idle();
        show("bindVerifyService", bound);
        boolean sent = VerifyTool.verifyAPP(game, "game-app-id", "game-public-key");
        idle();
        show("verifyAPP", sent);
        // Reports after this point go to OtherReceiver, as the UnityPlayer line printed after
        // verifyAPPExt shows.
        VerifyTool.setUnityOject("OtherReceiver");
        int code = VerifyTool.verifyAPPExt(game, "game-app-id", "game-public-key");
        idle();
        show("setUnityOject(OtherReceiver), verifyAPPExt", code);
        VerifyTool.unRegisterCallback(null);
        tool.unbindVerifyService();
        show("unRegisterCallback, unbindVerifyService", "done");
    }
}
