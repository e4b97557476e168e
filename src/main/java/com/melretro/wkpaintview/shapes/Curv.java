/*
 * Shape that draws the tool's whole path as it is, a freehand curve, with the given paint.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;

/**
 * Free curve: the tool's own path.
 */
public class Curv extends ShapeAbstract {

    public Curv(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(mTool.getPath(), paint);
    }
}
