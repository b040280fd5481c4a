/*
 * Tests how VRResUtils loads its res.json and looks up entries. The private static array of file
 * paths is taken by reflection and one entry is pointed at a temporary file, so a file on the
 * device can be tested beside the one shipped in the assets. The tests cover the version floor,
 * the choice of language by the default locale with fallbacks to English and to default_lang,
 * lookups by value type, and reloading after a locale change. The locale and the paths are
 * JVM-wide statics, so both are restored after each test.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class VRResUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String[] paths;
    private String[] devicePaths;

    @Before
    public void setUp() throws Exception {
        Field field = VRResUtils.class.getDeclaredField("paths");
        field.setAccessible(true);
        // The array object itself is kept, so writing its elements changes what VRResUtils reads,
        // while the clone keeps the original entries.
        paths = (String[]) field.get(null);
        devicePaths = paths.clone();
        // Locale.setDefault changes the whole JVM, and the language choice depends on it, so every
        // test starts from US English.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        // Elements are copied back in place rather than assigning a new array, because VRResUtils
        // holds this same array object.
        System.arraycopy(devicePaths, 0, paths, 0, paths.length);
        Locale.setDefault(Locale.US);
    }

    /** Puts a res.json at the second device path. */
    private void deviceFile(String json) throws Exception {
        File file = File.createTempFile("res", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), json);
        // Only index 1 is replaced; the test that the device file wins over the assets relies on
        // this path being checked before the assets.
        paths[1] = file.getPath();
    }

    @Test
    public void shippedFileLoadsFromTheAssets() {
        VRResUtils.loadRes(context);
        assertTrue(VRResUtils.inited);
        assertEquals("Put on the headset to continue", VRResUtils.getLangString("main_screen_text"));
    }

    @Test
    public void deviceFileWinsOverTheAssets() throws Exception {
        deviceFile("{\"version\": 1.1, \"default_lang\": {}, \"en\": {\"main_screen_text\": \"device\"}}");
        VRResUtils.loadRes(context);
        assertTrue(VRResUtils.inited);
        assertEquals("device", VRResUtils.getLangString("main_screen_text"));
    }

    @Test
    public void fileOlderThanVersion105LeavesItNotInited() throws Exception {
        // 1.04 is below the 1.05 floor, so the file is rejected and inited stays false.
        deviceFile("{\"version\": 1.04, \"default_lang\": {}, \"en\": {}}");
        VRResUtils.loadRes(context);
        assertFalse(VRResUtils.inited);
    }

    @Test
    public void languageIsChosenByLocaleElseEnglish() throws Exception {
        deviceFile("{\"version\": 1.05, \"default_lang\": {}, \"en\": {\"hi\": \"en\"}, \"zh\": {\"hi\": \"zh\"},"
                + " \"zh_TW\": {\"hi\": \"tw\"}, \"zh_HK\": {\"hi\": \"hk\"}}");
        // Worked choice: zh_TW and zh_HK each have their own table, zh_CN has none so the plain zh
        // table is used, and French has none, so English is used.
        String[][] cases = {{"zh", "TW", "tw"}, {"zh", "HK", "hk"}, {"zh", "CN", "zh"}, {"fr", "FR", "en"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // Loaded again for each locale because the language is picked at load time.
            VRResUtils.loadRes(context);
            assertEquals(c[2], VRResUtils.getLangString("hi"));
        }
    }

    @Test
    public void idMissingFromTheLanguageFallsBackToDefaultLang() {
        VRResUtils.loadRes(context);
        // boundary_confirm is not in the English table of the shipped file, so its value comes
        // from default_lang.
        assertEquals("OK", VRResUtils.getLangString("boundary_confirm"));
    }

    @Test
    public void eachValueTypeFindsItsTable() throws Exception {
        VRResUtils.loadRes(context);
        String text = "config.lg_phone_main_screen.text.";
        assertEquals("Put on the headset to continue", VRResUtils.getStringValue(text + "text", VRResUtils.TYPE_TEXT));
        assertEquals("FFFFFFFF", VRResUtils.getStringValue(text + "text_color", VRResUtils.TYPE_COLOR));
        assertEquals("500", VRResUtils.getStringValue(text + "text_font", VRResUtils.TYPE_FONT));
        assertEquals("1", VRResUtils.getStringValue("config.lg_phone_main_screen.type", VRResUtils.TYPE_VALUE));
        assertEquals("drawable/main_screen_bg.png", VRResUtils.getStringValue(text + "drawable", VRResUtils.TYPE_DRAWABLE));
        assertEquals(32, VRResUtils.getIntValue(text + "text_size", VRResUtils.TYPE_TEXTSIZE));
        // A color string is parsed into an int with alpha, so the expected value is written as the
        // full 32-bit constant.
        assertEquals(0xFF202020, VRResUtils.getIntValue(text + "background_color", VRResUtils.TYPE_COLOR));
        // SDK_INT is lowered to 25 to reach the color path for older API levels and is put back
        // before the assert, so a failure cannot leave it lowered for the lines that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        int colorBelowApi26 = VRResUtils.getColorRes("toast_background");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(0xCC000000, colorBelowApi26);
        // The same font entry read as a string gives 500, and as an int also gives 500.
        assertEquals(500, VRResUtils.getIntValue(text + "text_font", VRResUtils.TYPE_FONT));
        assertEquals(120, VRResUtils.getIntValue(text + "height", VRResUtils.TYPE_VALUE));
        assertEquals(2, VRResUtils.getIntValue(text + "char_space", VRResUtils.TYPE_CHARSPACE));
        // Object and array lookups return JSON text, so they are parsed here before checking a
        // field or the length.
        assertEquals("toast_size", new JSONObject(VRResUtils.getObjectArray("config.lg_hmd_permission_toast",
                VRResUtils.TYPE_OBJECT)).getString("text_size"));
        assertEquals(2, new JSONArray(VRResUtils.getObjectArray("config.boundary_dialog.buttons",
                VRResUtils.TYPE_OBJECTARRAY)).length());
    }

    @Test
    public void configChangeFollowsTheNewLocale() {
        VRResUtils.loadRes(context);
        Locale.setDefault(Locale.CHINA);
        // The reload follows the new default locale, so text, text size and char space all switch
        // to the Chinese tables; English gives 32 and 2 for the same ids.
        VRResUtils.onConfigChanged(context);
        assertEquals("请戴上头显继续", VRResUtils.getLangString("main_screen_text"));
        assertEquals(30, VRResUtils.getTextSize("title_size"));
        assertEquals(1, VRResUtils.getCharSpace("title_space"));
    }
}
