/*
 * Loads a JSON resource file for the VR UI and answers lookups into it through static methods.
 * loadRes picks the first existing file from a fixed list of device paths, or the bundled asset
 * res.json when none exists, parses it into resObject, and caches the current language's object
 * plus a default_lang object. Getters resolve dotted ids by walking nested objects and, depending
 * on a TYPE_ constant, may use the string they find as a key into the color, font, drawable or
 * language tables. All state is static and shared, so loadRes or onConfigChanged must run before
 * lookups; until then most getters return 0, -1 or null instead of throwing.
 */
package com.brilerel.aosoperation;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public class VRResUtils {
    public static final String TAG = "VRResUtils";

    public static  final  String  PERMISSIONS_STORAGE =   Manifest.permission.READ_EXTERNAL_STORAGE;
    private static  final String fileName = "res.json";
    /**
     * Minimum res file version; loadRes leaves inited false for a file whose top-level version is
     * lower.
     */
    private static  final  float version = 1.05F;
    /**
     * Parsed root of the resource file; null until loadRes parses successfully, and every getter
     * checks or relies on it.
     */
    private static  JSONObject resObject = null;
    public static  Context  context = null;
    /**
     * Searched in order; the first path that exists wins, and the asset is used only when neither
     * exists.
     */
    private static String[] paths = {
            "/data/misc/pxr/canary/config/res.json",
            "/system/etc/pvr/res.json"
    };
    /**
     * Set true only after parsing, both language lookups and the version check succeed; the
     * getters never consult it.
     */
    public static boolean inited = false;
    /**
     * Object for the current language, refreshed by onConfigChanged and filled lazily by the
     * language getters when null.
     */
    private static JSONObject langObject = null;
    /**
     * Fallback object read from the default_lang key, used by getLangString when the current
     * language lacks the id.
     */
    private static JSONObject defaultLangObject = null;
    public static String ID_ENABLE = "enable";
    public static String ID_TEXT = "text";
    public static String ID_WIDTH = "width";
    public static String ID_HEIGHT = "height";
    public static String ID_TEXTCOLOR = "text_color";
    public static String ID_TEXTSIZE = "text_size";
    public static String ID_TEXTFONT = "text_font";
    public static String ID_BACKGROUND = "background_color";
    public static String ID_DRAWABLE = "drawable";
    /**
     * Selects how the value found at a dotted id is interpreted by the get*Value methods;
     * TYPE_OBJECT and TYPE_OBJECTARRAY are used only by getObjectArray.
     */
    public static final int TYPE_TEXTSIZE = 0;
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_FONT = 3;
    public static final int TYPE_VALUE = 4;
    public static final int TYPE_DRAWABLE = 5;
    public static final int TYPE_OBJECT = 6;
    public static final int TYPE_OBJECTARRAY = 7;
    public static final int TYPE_CHARSPACE = 8;
    /**
     * Dotted ids built by prefixing the shared key names, for use with getStringValue and
     * getIntValue; for example ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTCOLOR is
     * config.lg_phone_main_screen.text.text_color, which those methods split on dots to walk
     * config, then lg_phone_main_screen, then text.
     */
    public static class ResID {
        public static class ID_LGP_MAIN_SCREEN {
            private static String PREFIX = "config.lg_phone_main_screen.";
            public static String ID_TYPE = PREFIX + "type";
            public static class TEXT {
                /**
                 * Built from the outer PREFIX during class initialization, so the outer class is
                 * initialized first and this becomes config.lg_phone_main_screen.text.
                 */
                public static String PREFIX = ID_LGP_MAIN_SCREEN.PREFIX + "text.";
                public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
                public static String ID_WIDTH = PREFIX + VRResUtils.ID_WIDTH;
                public static String ID_HEIHGT = PREFIX + VRResUtils.ID_HEIGHT;
                public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
                public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
                public static String ID_TEXTFONT = PREFIX + VRResUtils.ID_TEXTFONT;
                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
                public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
            }

            public static class IMAGE {
                public static String PREFIX = ID_LGP_MAIN_SCREEN.PREFIX + "image.";
                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
            }
        }



        public static class ID_LGP_PERMISSION_TOAST {
            public static String PREFIX = "config.lg_hmd_permission_toast.";
            public static String ID_ENABLE = PREFIX + VRResUtils.ID_ENABLE;
            public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
            public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
            public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
            public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
        }

        public static class ID_BOUNDARY_DIALOG {
            public static String PREFIX = "config.boundary_dialog.";
        }
    }


    /**
     * Loads and parses the resource file and records the outcome in inited; any exception is
     * caught and leaves inited false, though resObject may still hold the parsed file when only a
     * later step fails.
     */
    public static void  loadRes(Context mContext) {
        String resPath = fileName;
        context = mContext;
        InputStream inputStream = null;
        try {

            int i = 0;
            for (i = 0; i < paths.length; i++) {
                if (fileExist(paths[i])) {
                    resPath = paths[i];
                    break;
                }
            }
            Log.d(TAG, "resPath " + resPath);

            // The loop runs to the end only when no path exists, so resPath is still the bare file
            // name and is opened from the app assets.
            if (i ==  paths.length) {
                inputStream = mContext.getAssets().open(resPath);
            } else {
                inputStream = new FileInputStream(resPath);
            }
            // The buffer is sized from available() and filled by a single read call.
            int size = inputStream.available();
            Log.d(TAG, "size = " + size);
            byte[] data = new byte[size];
            // A read failure is flagged rather than rethrown, so the stream is closed in finally
            // before returning with inited false.
            boolean exception = false;
            try {
                inputStream.read(data);
            } catch (IOException e) {
                exception = true;
                e.printStackTrace();
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
            if (exception) {
                inited = false;
                return;
            }
            String res = new String(data, "utf-8");
            resObject = new JSONObject(res);
            String locale = generateLangID();
            Log.d(TAG, "locale = " + locale);
            // generateLangID already falls back to en when the locale key is missing, so this
            // throws only when en is absent too; default_lang must also exist or loading fails.
            langObject = resObject.getJSONObject(locale);
            defaultLangObject = resObject.getJSONObject("default_lang");
            inited = true;
            // inited is set first and cleared again for an old file; getFloatValue returns 0 when
            // the version key is absent, so such a file also leaves inited false, while the parsed
            // data stays in resObject either way.
            float v = getFloatValue("version", TYPE_VALUE);
            Log.d(TAG, "res file version = " + v);
            if (v <  version) {
                inited = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            inited = false;
        }
        return;
    }


    /**
     * Returns File.exists, treating any exception from the check as a missing file.
     */
    private static boolean fileExist(String name) {
        try {
            File file =  new File(name);
            if(!file.exists()){
                return false;
            }else{
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
            return false;
        }
    }
    /**
     * Maps the default locale to a key of the resource file: the language code, except that zh
     * with country TW or HK becomes zh_TW or zh_HK, so zh with country CN stays zh. When a file is
     * loaded and lacks that key, en is used instead; before loading, the raw code is returned.
     */
    private static String generateLangID() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("zh")) {
            if (Locale.getDefault().getCountry().equals("TW")) {
                lang = "zh_TW";
            }
            if (Locale.getDefault().getCountry().equals("HK")) {
                lang = "zh_HK";
            }
        }
        //资源中没有该语言时使用英文
        if (resObject != null && !resObject.has(lang)) {
            lang = "en";
        }

        return lang;
    }

    /**
     * Looks up id in the current language object, loading it lazily, and falls back to
     * default_lang when the language lacks the id; returns null when both lookups fail or nothing
     * is loaded.
     */
    public static String getLangString(String id) {
        String s = null;

        String langID = generateLangID();
        if (langID == null) {
            return s;
        }

        try {
            if (langObject == null) {
                langObject = resObject.getJSONObject(langID);
            }
            if (langObject != null && langObject.has(id)) {
                s = langObject.getString(id);
            } else {
                s = defaultLangObject.getString(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Returns the integer for id from the current language object, or -1 when the id is missing,
     * nothing is loaded, or the value is not an int; there is no default_lang fallback.
     */
    public static int getLangInt(String id) {
        int i = -1;
        try {
            if (langObject == null) {
                String langID = generateLangID();
                langObject = resObject.getJSONObject(langID);
            }
            if (langObject.has(id)) {
                i = langObject.getInt(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }
    /**
     * Reads id from the top-level config object; returns 0 for a missing file, key or non-int
     * value, so a stored 0 cannot be told apart from failure.
     */
    public static int getConfigInt(String id) {
        int i = 0;
        if (resObject != null) {
            try {
                JSONObject configObject = resObject.getJSONObject("config");
                i = configObject.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return i;
    }
    /**
     * Same as getConfigInt but returns null on any failure.
     */
    public static String getConfigString(String id) {
        String s = null;
        if (resObject != null) {
            try {
                JSONObject configObject = resObject.getJSONObject("config");
                s = configObject.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }
    /**
     * Parses a hex color string from the color table into an ARGB int, or returns 0 on failure;
     * for ff112233 both branches give 0xff112233, a negative int.
     */
    public static int getColorRes(String id) {
        int color = 0;
        if (resObject != null) {
            try {
                JSONObject colorObject = resObject.getJSONObject("color");
                String colorString = colorObject.getString(id);
                // Integer.parseUnsignedInt needs API 26; older releases keep only the last 8 hex
                // digits, parse them as a long and cast to int, which keeps the low 32 bits, so
                // 80ff0000 becomes 0x80ff0000 either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    color = Integer.parseUnsignedInt(colorString, 16);
                } else {
                    if (colorString.length() >= 8) {
                        colorString = colorString.substring(colorString.length() - 8, colorString.length());
                    }
                    color = (int) Long.parseLong(colorString, 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return color;
    }
    /**
     * Returns the string stored for id in the drawable table, or null.
     */
    public static String getDrawableLocation(String id) {
        String drawableLocation = null;
        if (resObject != null) {
            try {
                JSONObject drawableObject = resObject.getJSONObject("drawable");
                drawableLocation = drawableObject.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawableLocation;
    }


    /**
     * Same lookup as getLangInt, with -1 meaning absent.
     */
    private static int getLangCharSpace(String id) {

        int i = -1;
        try {
            if (langObject == null) {
                String langId = generateLangID();
                langObject = resObject.getJSONObject(langId);
            }
            if (langObject.has(id)) {
                i = langObject.getInt(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * Language-specific text size for id, or -1 when absent, which makes getTextSize fall back to
     * config.text_size.
     */
    private static int getLangTextSize(String id) {
        int i = -1;
        try {
            //判断langObject是否为空
            if (langObject == null) {
                String langId = generateLangID();
                langObject = resObject.getJSONObject(langId);
            }
            if (langObject.has(id)) {
                i = langObject.getInt(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }
    /**
     * Prefers the language value and falls back to config.text_size; -1 is the not-found marker,
     * so a language entry of -1 also triggers the fallback, and the result stays -1 when both
     * miss.
     */
    public static int getTextSize(String id) {
        int textSize = getLangTextSize(id);
        if (textSize == -1) {
            try {
                JSONObject configObject = resObject.getJSONObject("config");
                JSONObject textSizeObject = configObject.getJSONObject("text_size");
                textSize = textSizeObject.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return textSize;
    }
    /**
     * Same two-step lookup as getTextSize, using getLangInt and then config.char_space.
     */
    public static int getCharSpace(String id) {
        int charSpace = getLangInt(id);
        if (charSpace == -1) {
            try {
                JSONObject configObject = resObject.getJSONObject("config");
                JSONObject charSpaceObject = configObject.getJSONObject("char_space");
                charSpace = charSpaceObject.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return charSpace;
    }

    /**
     * Splits a dotted id into path segments; a.b.c gives a, b and c, and an id with no dot gives
     * one segment looked up at the root.
     */
    private static String[] getConfigId(String id) {
        Log.d(TAG, "id = " + id);
        String[] ids = id.split("\\.");
        return ids;
    }

    /**
     * Reads the string at id in object and, depending on the type, uses it as a key: TYPE_COLOR
     * returns the raw color string from the color table, TYPE_TEXT the localized string, TYPE_FONT
     * the font entry, and TYPE_DRAWABLE the drawable location. TYPE_VALUE and unhandled types
     * return the string unchanged, and when the color or font table lacks the key the first string
     * is returned.
     */
    private static String getStringValueInternal(JSONObject object, String id, int valueType) {
        String value = null;
        try {
            if (object.has(id)) {
                value = object.getString(id);
                switch (valueType) {
                    case TYPE_TEXTSIZE:
                        Log.d(TAG, "invalid type 0");
                        break;
                    case TYPE_COLOR:
                        JSONObject colorObject = resObject.getJSONObject("color");
                        value = colorObject.getString(value);
                        break;
                    case TYPE_TEXT:
                        value = getLangString(value);
                        break;
                    case TYPE_FONT:
                        JSONObject fontObject = resObject.getJSONObject("font");
                        value = fontObject.getString(value);
                        break;
                    case TYPE_VALUE:
                        return value;
                    case TYPE_DRAWABLE:
                        value = getDrawableLocation(value);
                        break;
                    default:
                        Log.d(TAG, "invalid type 0");
                }
            } else {
                Log.d(TAG, "invalid id " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Integer counterpart: TYPE_VALUE reads the int directly, while TYPE_TEXTSIZE, TYPE_COLOR,
     * TYPE_FONT and TYPE_CHARSPACE treat the stored string as a key into the text size, color,
     * font or char space tables. Missing ids, TYPE_TEXT, TYPE_DRAWABLE and failures all yield 0.
     */
    private static int getIntValueInternal(JSONObject object, String id, int valueType) {
        int value = 0;
        try {
            if (object.has(id)) {
                switch (valueType) {
                    case TYPE_TEXTSIZE:
                        value = getTextSize(object.getString(id));
                        break;
                    case TYPE_COLOR:
                        value = getColorRes(object.getString(id));
                        break;
                    case TYPE_FONT:
                        JSONObject fontObject = resObject.getJSONObject("font");
                        value = fontObject.getInt(object.getString(id));
                        break;
                    case TYPE_VALUE:
                        value = object.getInt(id);
                        break;
                    case TYPE_CHARSPACE:
                        value = getCharSpace(object.getString(id));
                        break;
                    default:
                        Log.d(TAG, "invalid type " + valueType);
                }
            } else {
                Log.d(TAG, "invalid id " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Walks every segment but the last as a nested object from the root, then reads the last one;
     * config.lg_hmd_permission_toast.text with TYPE_TEXT reads that key's string and returns the
     * localized text it names. A missing intermediate object throws, and null is returned.
     */
    public static String getStringValue(String id, int valueType) {
        String value = null;
        String ids[] = getConfigId(id);
        try {
            JSONObject configObject = resObject;
            if (resObject != null) {
                for (int i = 0; i < ids.length - 1; ++i) {
                    configObject = configObject.getJSONObject(ids[i]);
                }
                value = getStringValueInternal(configObject, ids[ids.length - 1], valueType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same walk as getStringValue, returning 0 on any failure.
     */
    public static int getIntValue(String id, int valueType) {
        int value = 0;
        String ids[] = getConfigId(id);
        try {
            JSONObject configObject = resObject;
            if (resObject != null) {
                for (int i = 0; i < ids.length - 1; ++i) {
                    configObject = configObject.getJSONObject(ids[i]);
                }
                value = getIntValueInternal(configObject, ids[ids.length - 1], valueType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same walk, reading the last segment as a double narrowed to float, or 0 when missing;
     * loadRes calls it with version, a single segment read at the root.
     */
    public static float getFloatValue(String id, int valueType) {
        float value = 0;
        String ids[] = getConfigId(id);
        try {
            JSONObject configObject = resObject;
            if (resObject != null) {

                for (int i = 0; i < ids.length - 1; ++i) {
                    configObject = configObject.getJSONObject(ids[i]);
                }
                if (configObject.has(ids[ids.length - 1])) {
                    value = (float)configObject.getDouble(ids[ids.length - 1]);
                } else {
                    Log.d(TAG, "invalid id " + id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Same walk, returning the JSON text of the array or object at id for TYPE_OBJECTARRAY or
     * TYPE_OBJECT; any other type, a missing id or a type mismatch returns null.
     */
    public static String getObjectArray(String id, int valueType) {

        Log.i(TAG, "getObjectArray  " + id);
        String ids[] = getConfigId(id);
        try {
            JSONObject configObject = resObject;
            if (resObject != null) {

                for (int i = 0; i < ids.length - 1; ++i) {
                    configObject = configObject.getJSONObject(ids[i]);
                }
                if (configObject.has(ids[ids.length - 1])) {

                    if (valueType == TYPE_OBJECTARRAY) {
                        //获取对应ID的数组
                        return configObject.getJSONArray(ids[ids.length - 1])
                                .toString();

                    } else if (valueType == TYPE_OBJECT) {
                        //获取对应ID的对象
                        return configObject.getJSONObject(ids[ids.length - 1])
                                .toString();
                    }
                } else {
                    Log.d(TAG, "invalid id " + id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Refreshes the cached language object for the current locale after a configuration change, or
     * runs a full loadRes when nothing has been loaded yet. defaultLangObject is kept, and a
     * missing language key leaves the previous langObject in place.
     */
    public static void onConfigChanged(Context context) {
        try {
            if (resObject != null) {
                String langID = generateLangID();
                Log.d(TAG, "localex = " + langID);
                langObject = resObject.getJSONObject(langID);
            } else {
                loadRes(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
