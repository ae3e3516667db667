/*
 * Wraps one private preference file named by the caller; each put commits synchronously, so the
 * value is on disk when it returns, and getBoolean treats a missing key as false.
 */
package my.card.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store of the app's counters and flags, kept in preferences.
 */
public class MyDB {
    SharedPreferences sp;

    public MyDB(Context c, String name) {
        sp = c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean val) {
        sp.edit().putBoolean(key, val).commit();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int val) {
        sp.edit().putInt(key, val).commit();
    }
}
