package cn.com.ralrizo.laser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings file (IP address, language, coordinates, speeds, added fonts). Every
 * context gives the same file.
 */
public class SettingSharedPreference {
    private static final String PREFS_NAME = "laser_setting";

    public static SharedPreferences getInstance(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
