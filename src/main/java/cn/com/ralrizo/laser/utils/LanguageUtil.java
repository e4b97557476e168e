package cn.com.ralrizo.laser.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Applies the language saved under STR_LANGUAGE: "" follows the system, "zh" is Simplified
 * Chinese (no country), "tw" Traditional Chinese (zh_TW), "en" English.
 */
public class LanguageUtil {

    public static Locale getLocale(String language) {
        if ("zh".equals(language)) {
            return new Locale("zh");
        } else if ("tw".equals(language)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if ("en".equals(language)) {
            return Locale.ENGLISH;
        }
        Configuration system = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return system.getLocales().get(0);
        }
        return system.locale;
    }

    /**
     * Changes the locale of the given context's resources in place (the way before API 24).
     */
    public static void changeAppLanguage(Context context, String language) {
        Locale locale = getLocale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * Returns a context whose resources resolve in the given language; used from attachBaseContext.
     */
    public static Context attachBaseContext(Context context, String language) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            changeAppLanguage(context, language);
            return context;
        }
        Locale locale = getLocale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
