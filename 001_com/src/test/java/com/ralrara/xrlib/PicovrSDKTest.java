/*
 * Calls each PicovrSDK entry point once under Robolectric, checks the value returned where there
 * is one, and then follows how the config properties decide useNewConfigService.
 */
package com.ralrara.xrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PicovrSDKTest {
    @Test
    public void nativeCallsReachTheSdk() {
        PicovrSDK.InitJavaVM();
        PicovrSDK.PluginInit(Robolectric.buildActivity(android.app.Activity.class).get());
        PicovrSDK.setJniActivity();
        PicovrSDK.SetControllerEventCallback(true);
        PicovrSDK.resetSensor(1);
        PicovrSDK.SetPresentationFlag(true);
        assertEquals(0, PicovrSDK.SetEnableCpt(true));
        // Deleting the property file gives the config checks that follow a known empty start.
        new java.io.File(System.getenv("PROP_FILE")).delete();
        assertFalse(PicovrSDK.useNewConfigService());
        // Worked: with the s.d.k key unset, useNewConfigService is false. Storing 0 makes it true,
        // and storing 1 makes it false again.
        assertTrue(PicovrSDK.setConfigProperty("s.d.k", 0, "0", null, "sdk_basic_config_compatible", 0));
        assertEquals("0", PicovrSDK.getConfigProperty("s.d.k", 0, "sdk_basic_config_compatible", null));
        assertTrue(PicovrSDK.useNewConfigService());
        PicovrSDK.setConfigProperty("s.d.k", 0, "1", null, "sdk_basic_config_compatible", 0);
        assertFalse(PicovrSDK.useNewConfigService());
        // For a key never stored, the last argument is returned as the default.
        assertEquals("fallback", PicovrSDK.getConfigProperty("unset.key", 0, "v1", "fallback"));
    }
}
