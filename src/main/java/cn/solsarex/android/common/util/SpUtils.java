package cn.solsarex.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Key-value settings in one preferences file. Strings, booleans and numbers are stored as they
 * are; any other object is stored as JSON and restored by its class.
 */
public class SpUtils {

    private static final Gson GSON = new Gson();
    /**
     * Null until init. Every other method throws NullPointerException before that.
     */
    private static SharedPreferences preferences;

    /** Opens the preferences file of that name; call it (after CommonUtils.init) before any other method. */
    public static void init(String name) {
        // CommonUtils.context() is null before CommonUtils.init, so that call comes first.
        preferences = CommonUtils.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The string stored under the key, or null when there is none. */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    /** Stores the value under the key; null removes the key. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Every other type, Double and Short included, is stored as JSON text and can be read
            // back only through get().
            editor.putString(key, GSON.toJson(value));
        }
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        editor.apply();
    }

    /** The object stored under the key, restored as the class, or null when there is none. */
    public static <T> T get(String key, Class<T> cls) {
        // getString throws ClassCastException when the key holds a boolean or number, so get()
        // works only on keys stored as strings or JSON.
        String json = preferences.getString(key, null);
        return json == null ? null : GSON.fromJson(json, cls);
    }
}
