/*
 * Draws the circle whose diameter runs from the tool's first point to its current one.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.painttools.FirstCurrentPosition;

/**
 * Circle on the segment from the down point to the last point as diameter.
 */
public class Circle extends ShapeAbstract {

    public Circle(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        FirstCurrentPosition p = mTool.getFirstLastPoint();
        float cx = (p.firstX + p.currentX) / 2;
        float cy = (p.firstY + p.currentY) / 2;
        // Center is the midpoint and radius half the distance: first (0,0) and current (6,8) give
        // center (3,4) and radius 5.
        float r = (float) Math.hypot(p.currentX - p.firstX, p.currentY - p.firstY) / 2;
        canvas.drawCircle(cx, cy, r, paint);
    }
}
