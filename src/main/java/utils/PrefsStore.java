/*
 * Singleton wrapper over the my_prefs SharedPreferences file that stores values by their runtime
 * type and reads them back by the requested class. init must run before get or put, since it
 * creates the preferences, the editor and the Gson instance. Types other than the six primitive
 * wrappers and String are stored as JSON strings.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PrefsStore {
  private SharedPreferences prefs;

  private SharedPreferences.Editor editor;
  private Gson gson;

  /**
   * Doubles are kept as their 64-bit pattern in a long slot, as putDouble writes them, so no
   * precision is lost.
   */
  private double getDouble(final String key, final double defaultValue) {
    return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
  }

  private static PrefsStore instance;
  public static synchronized PrefsStore getInstance() {
    if (instance == null) {
      instance = new PrefsStore();
    }
    return instance;
  }

  private void putDouble(final String key, final double value) {
    editor.putLong(key, Double.doubleToRawLongBits(value));
  }

  /**
   * Missing keys give 0, false, an empty string or 0.0 for the matching classes and null for other
   * types; clazz must match the type that put stored under that key.
   */
  public <T extends Object> T get(String key, final Class<T> clazz) {
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(prefs.getInt(key, 0));
    } else if (clazz == Boolean.class) {
      return (T) Boolean.valueOf(prefs.getBoolean(key, false));
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(prefs.getFloat(key, 0L));
    } else if (clazz == String.class) {
      return (T) prefs.getString(key, "");
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(prefs.getLong(key, 0L));
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(getDouble(key, 0.0f));
    } else {
      String value = prefs.getString(key, "");
      if (TextUtils.isEmpty(value)) {
        return null;
      } else {
        return gson.fromJson(value, clazz);
      }
    }
  }

  public void init(Context context) {
    prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    editor = prefs.edit();
    gson = new Gson();
  }

  /**
   * A null value is ignored rather than removing the key. Each call commits synchronously and
   * returns this for chaining.
   */
  public PrefsStore put(final String key, final Object data) {
    if (data != null) {
      if (data instanceof Integer) {
        editor.putInt(key, (Integer) data);
      } else if (data instanceof Boolean) {
        editor.putBoolean(key, (Boolean) data);
      } else if (data instanceof Float) {
        editor.putFloat(key, (Float) data);
      } else if (data instanceof String) {
        editor.putString(key, (String) data);
      } else if (data instanceof Long) {
        editor.putLong(key, (Long) data);
      } else if (data instanceof Double) {
        putDouble(key, (double) data);
      } else {
        String value = gson.toJson(data);
        editor.putString(key, value);
      }

      editor.commit();
    }
    return this;
  }

}
