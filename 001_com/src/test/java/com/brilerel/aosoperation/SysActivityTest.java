/*
 * Exercises the static helpers of SysActivity under Robolectric, one job per test, and checks what
 * the framework shadows recorded. System properties are set and read through shell commands run by
 * prop, and volume goes through the audio device that setUp initialises. Notifications to the
 * native side are read back as PxrPlatform log lines. Every helper keeps static state, so setUp
 * clears the property file and re-initialises audio on a fresh activity. Tests that depend on the
 * last reported battery percent reset batteryvalue themselves.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class SysActivityTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        // System.getenv returns null when PROP_FILE is unset, and new File(null) then throws
        // NullPointerException, so the variable must be set. Deleting the file keeps a property
        // set by one test from being seen by the next; other6dofFlagValuesGiveFalseAndClearNothing
        // expects getprop to answer null for flags never set.
        new File(System.getenv("PROP_FILE")).delete();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The volume tests call no init of their own, so the audio device must be set up here on
        // every fresh activity.
        SysActivity.pxr_InitAudioDevice(activity);
    }

    /** Runs the stand-in setprop or getprop, as the headset's shell would. */
    static String prop(String... command) throws Exception {
        // exec runs the command directly, without a shell, so each argument is passed as given and
        // needs no quoting.
        java.lang.Process p = Runtime.getRuntime().exec(command);
        // Only the first line of output is kept; readLine returns null when the command prints
        // nothing, which is how an unset property shows up.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // The output is read before waiting, so the process cannot block on a full pipe while the
        // test waits for it.
        p.waitFor();
        return line;
    }

    @Test
    public void volumeChangesAndClampsAtBothEnds() {
        // Read first because the upper clamp is checked against whatever maximum the shadowed
        // audio device reports.
        int max = SysActivity.pxr_GetMaxAudionumber();
        SysActivity.pxr_ChangeAudio(5);
        assertEquals(5, SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_UpAudio();
        assertEquals(6, SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_DownAudio();
        assertEquals(5, SysActivity.pxr_GetAudionumber());
        // Worked clamp: with a maximum of 15, asking for 20 stores 15, and -3 below stores 0, so
        // neither end of the range is overrun.
        SysActivity.pxr_ChangeAudio(max + 5);
        assertEquals(max, SysActivity.pxr_GetAudionumber());
        SysActivity.pxr_ChangeAudio(-3);
        assertEquals(0, SysActivity.pxr_GetAudionumber());
    }

    @Test
    public void systemBrightnessIsWrittenAndClamped() {
        // At this point the write-settings grant is still the Robolectric default, so the value is
        // written directly and no settings screen is opened, as the final assert checks.
        SysActivity.pxr_SetScreen_Brightness(100, app);
        assertEquals(100, SysActivity.pxr_GetScreen_Brightness(app));
        // Worked clamp: 300 becomes 255 and -7 becomes 0, the range Settings.System screen
        // brightness uses.
        SysActivity.pxr_SetScreen_Brightness(300, app);
        assertEquals(255, SysActivity.pxr_GetScreen_Brightness(app));
        SysActivity.pxr_SetScreen_Brightness(-7, app);
        assertEquals(0, SysActivity.pxr_GetScreen_Brightness(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void systemBrightnessWithoutGrantAsksForItAndWritesNothing() {
        // Written while the grant still holds, so 100 is a known value that the denied write must
        // leave unchanged.
        SysActivity.pxr_SetScreen_Brightness(100, app);
        // MODE_ERRORED makes the write-settings app-op check fail for this uid and package, which
        // is the denied case.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SysActivity.pxr_SetScreen_Brightness(50, app);
        assertEquals(100, SysActivity.pxr_GetScreen_Brightness(app));
        // Without the grant the helper is expected to open the system's write-settings screen for
        // this package instead of writing.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
    }

    @Test
    public void windowBrightnessIsScaledToOne() {
        SysActivity.pxr_setAPPScreen_Brightness(activity, 128);
        // The window attribute takes 0 to 1, so 128 becomes 128 / 255 ≈ 0.50196; the tolerance of
        // 1e-4 absorbs float rounding.
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-4);
    }

    @Test
    public void headsetBrightnessLevelIsKeptByPvrManager() {
        SysActivity.setScreenBrightnessLevel(3, 120);
        // The pair comes back as an int array in the order it was set: level first, then the
        // second value.
        assertArrayEquals(new int[] {3, 120}, SysActivity.getScreenBrightnessLevel());
    }

    @Test
    public void serialNumberComesFromTheSdk() throws Exception {
        // The serial number is expected to come from the ro.serialno property just set.
        prop("setprop", "ro.serialno", "PA7L10MGH1234");
        assertEquals("PA7L10MGH1234", SysActivity.getDeviceSN());
    }

    @Test
    public void proximitySensorStateFollowsEvents() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(manager).addSensor(sensor);
        SysActivity.initPsensor(activity);
        // The listener registered with the SensorManager is the public static mSensorListener, so
        // this test and unregisterListener rely on that one shared instance.
        assertTrue(shadowOf(manager).hasListener(SysActivity.mSensorListener));
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {5.7f}).build());
        // The event value 5.7 is expected to come back as 5, the float truncated toward zero to an
        // int.
        assertEquals(5, SysActivity.getPsensorState());
        SysActivity.unregisterListener();
        assertFalse(shadowOf(manager).hasListener(SysActivity.mSensorListener));
    }

    @Test
    public void service6dofStoppedIsReportedOnceThenCleared() throws Exception {
        // The flag is set as True in mixed case, so the check is expected to ignore case.
        prop("setprop", "pvr.service.6dof.stopped", "True");
        assertTrue(SysActivity.isService6dofStopped(app));
        // After reporting true, the helper is expected to write false back, so the next check
        // reports false; the flag is reported once per setting.
        assertEquals("false", prop("getprop", "pvr.service.6dof.stopped"));
        assertFalse(SysActivity.isService6dofStopped(app));
    }

    @Test
    public void head6dofResetIsReportedOnceThenCleared() throws Exception {
        // Same one-shot behaviour for the restart flag, set here all in capitals.
        prop("setprop", "pxr.service.6dof.restarted", "TRUE");
        assertTrue(SysActivity.isHead6dofReset(app));
        assertEquals("false", prop("getprop", "pxr.service.6dof.restarted"));
        assertFalse(SysActivity.isHead6dofReset(app));
    }

    @Test
    public void other6dofFlagValuesGiveFalseAndClearNothing() throws Exception {
        assertFalse(SysActivity.isService6dofStopped(app));
        assertFalse(SysActivity.isHead6dofReset(app));
        // Neither flag was ever set in this test, so getprop prints nothing and prop returns null.
        assertNull(prop("getprop", "pvr.service.6dof.stopped"));
        assertNull(prop("getprop", "pxr.service.6dof.restarted"));
        // Values that are not some casing of true give false and leave the property untouched, as
        // the next four asserts show.
        prop("setprop", "pvr.service.6dof.stopped", "1");
        prop("setprop", "pxr.service.6dof.restarted", "yes");
        assertFalse(SysActivity.isService6dofStopped(app));
        assertFalse(SysActivity.isHead6dofReset(app));
        assertEquals("1", prop("getprop", "pvr.service.6dof.stopped"));
        assertEquals("yes", prop("getprop", "pxr.service.6dof.restarted"));
    }

    @Test
    public void secureWindowIsSetAndCleared() {
        SysActivity.SetSecure(activity, true);
        // FLAG_SECURE is one bit among the window flags, so it is tested by masking rather than by
        // comparing the whole flags value.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        SysActivity.SetSecure(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void resourceLookupsReadTheShippedResFile() {
        // 0xFFFFFFFF is the int with all 32 bits set, which is -1, so the color is compared as a
        // signed int.
        assertEquals(0xFFFFFFFF, SysActivity.getColorRes(activity, "text_primary"));
        assertEquals(10, SysActivity.getConfigInt(activity, "dialog_timeout"));
        assertEquals("dark", SysActivity.getConfigString(activity, "theme"));
        assertEquals("drawable/main_screen_logo.png", SysActivity.getDrawableLocation(activity, "main_screen_logo"));
        assertEquals(32, SysActivity.getTextSize(activity, "title_size"));
        assertEquals("Put on the headset to continue", SysActivity.getLangString(activity, "main_screen_text"));
        // For TYPE_VALUE, the string lookup is expected to return the name stored under that path
        // rather than a resolved text.
        assertEquals("permission_toast_text",
                SysActivity.getStringValue(activity, "config.lg_hmd_permission_toast.text", VRResUtils.TYPE_VALUE));
        assertEquals(800, SysActivity.getIntValue(activity, "config.lg_phone_main_screen.text.width", VRResUtils.TYPE_VALUE));
        assertEquals(0.8f, SysActivity.getFloatValue(activity, "config.boundary_dialog.scale"), 1e-6);
        // The object-array lookup returns JSON text, so the test only checks that it contains one
        // button name.
        assertTrue(SysActivity.getObjectOrArray(activity, "config.boundary_dialog.buttons", VRResUtils.TYPE_OBJECTARRAY)
                .contains("boundary_cancel"));
        assertEquals(2, SysActivity.getCharSpace(activity, "title_space"));
    }

    @Test
    public void metaDataIsReadFromTheManifest() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("pvr.app.type", "vr");
        metaData.putInt("enable_cpu_level", 4);
        // Metadata is replaced directly on the shadow's mutable PackageInfo, so both overloads
        // read the same Bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("vr", SysActivity.getStringMetaData("pvr.app.type", activity));
        assertEquals(4, SysActivity.getIntMetaData("enable_cpu_level", activity));
        assertEquals(4, SysActivity.getIntMetaData("enable_cpu_level", (Context) app));
        // With no metadata at all, the string lookup is expected to give an empty string and both
        // int lookups to give 0, not to throw.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", SysActivity.getStringMetaData("pvr.app.type", activity));
        assertEquals(0, SysActivity.getIntMetaData("enable_cpu_level", activity));
        assertEquals(0, SysActivity.getIntMetaData("enable_cpu_level", (Context) app));
    }

    @Test
    public void batteryLevelIsTheCapacity() {
        BatteryManager manager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // The level comes from BATTERY_PROPERTY_CAPACITY, which is already a percent, so 76 passes
        // through unchanged.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        assertEquals(76, SysActivity.getHmdBatteryLevel(activity));
    }

    @Test
    public void deviceIdentityTellsPicoDevices() {
        // isPICODevice answers 1 or 0 rather than a boolean and is decided from Build.DEVICE; the
        // second name answers 0.
        ShadowBuild.setDevice("Pico4Ultra");
        assertEquals("Pico4Ultra", SysActivity.GetDevice());
        assertEquals(1, SysActivity.isPICODevice());
        ShadowBuild.setDevice("generic_arm64");
        assertEquals(0, SysActivity.isPICODevice());
    }

    private static List<String> nativeLog() {
        // Native-side notifications are expected to show up as messages logged under the
        // PxrPlatform tag, so the test compares those messages in order.
        return ShadowLog.getLogsForTag("PxrPlatform").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void battery(int level, int scale) {
        // The level and scale extras are what the receiver turns into a percent; see the worked
        // numbers in the last test.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
        // Registered receivers run on the main looper, so it must be idled before any notification
        // can appear in the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsReachTheNativeSideWhileRegistered() {
        // batteryvalue is static and holds the last percent reported, so it is reset here; a
        // leftover 40 from another test would suppress the first report.
        SysActivity.batteryvalue = 0;
        SysActivity.registerReceiver(activity);
        battery(40, 100);
        activity.sendBroadcast(new Intent("android.intent.action.loglevel_refresh").putExtra("xrUnityLogLevel", 3));
        shadowOf(Looper.getMainLooper()).idle();
        SysActivity.unregisterReceiver(activity);
        // Sent after unregistering, so 90 must not appear in the log; this checks that
        // unregisterReceiver really detaches the receiver.
        battery(90, 100);
        assertEquals(List.of("NativeBatteryChange 40", "NativeLogLevelChange 3"), nativeLog());
    }

    @Test
    public void batteryReachesTheNativeSideOnlyWhenThePercentChanges() {
        // Worked: 40/100 is 40 percent and is reported. 20/50 is also 40 percent, unchanged, so
        // nothing is sent. 3/4 is 75 percent and is reported.
        SysActivity.batteryvalue = 0;
        SysActivity.registerReceiver(activity);
        battery(40, 100);
        battery(20, 50);
        battery(3, 4);
        SysActivity.unregisterReceiver(activity);
        assertEquals(List.of("NativeBatteryChange 40", "NativeBatteryChange 75"), nativeLog());
    }
}
