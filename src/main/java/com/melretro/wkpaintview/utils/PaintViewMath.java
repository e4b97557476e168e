package com.melretro.wkpaintview.utils;

import android.graphics.RectF;

/**
 * Number helpers for writing paths as SVG.
 */
public class PaintViewMath {

    // 保留两位小数，例如 12.3456 得 12.35
    public static float mathRound(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /**
     * Hex digits of value, zero-padded on the left to length when padding is set: 0xff with
     * padding and length 6 gives "0000ff".
     */
    public static String intToHexString(int value, boolean padding, int length) {
        StringBuilder hex = new StringBuilder(Integer.toHexString(value));
        while (padding && hex.length() < length) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    // 两点确定的规范矩形（left <= right, top <= bottom）
    public static RectF getValidRect(float x1, float y1, float x2, float y2) {
        return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }
}
