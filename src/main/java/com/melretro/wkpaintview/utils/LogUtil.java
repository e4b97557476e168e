package com.melretro.wkpaintview.utils;

import android.util.Log;

/**
 * Developer log of the paint view.
 */
public class LogUtil {

    public static void dev(String tag, String msg) {
        Log.d(tag, msg);
    }
}
