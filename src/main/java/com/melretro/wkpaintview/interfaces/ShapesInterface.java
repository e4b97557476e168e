package com.melretro.wkpaintview.interfaces;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The shape a tool's stroke is drawn as (curve, line, rectangle ...).
 */
public interface ShapesInterface {

    void draw(Canvas canvas, Paint paint);
}
