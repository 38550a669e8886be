/*
 * Keeps the saved TV address and each key's candidate index in private preferences, with -1
 * meaning no address and a missing index reading as 0; writes go through apply.
 */
package dev.zenmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("zenmevio", Context.MODE_PRIVATE);
    }

    public static int addr(Context c) { return sp(c).getInt("addr", -1); }
    public static void setAddr(Context c, int a) { sp(c).edit().putInt("addr", a).apply(); }
    public static int index(Context c, String key) { return sp(c).getInt("i_" + key, 0); }
    public static void setIndex(Context c, String key, int i) { sp(c).edit().putInt("i_" + key, i).apply(); }
}
