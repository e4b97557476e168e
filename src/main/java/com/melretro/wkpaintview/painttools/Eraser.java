/*
 * Pen that clears pixels rather than painting them.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Clears the pixels under its stroke.
 */
public class Eraser extends PenAbstract {

    public Eraser(PenProp penProp) {
        super(penProp);
        mPenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The paint for a stroke's first point clears as well, not only the stroke paint.
        mPenFirstPointPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
