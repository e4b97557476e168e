package cn.com.ralrizo.laser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the resolution (DPI) last chosen on the picture edit screen, in its own file.
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "laser_resolving";
    private static final String KEY_RESOLVING = "resolving_power";

    public static void SaveData(Context context, int resolving) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_RESOLVING, resolving);
        editor.apply();
    }

    /**
     * 0 when nothing has been saved yet.
     */
    public static int getResolvingData(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_RESOLVING, 0);
    }
}
