/*
 * Shape that draws one straight segment from the tool's first point to its current point, so only
 * the stroke's end points matter, not its path.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.painttools.FirstCurrentPosition;

/**
 * Straight line from the down point to the last point.
 */
public class Line extends ShapeAbstract {

    public Line(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        FirstCurrentPosition p = mTool.getFirstLastPoint();
        canvas.drawLine(p.firstX, p.firstY, p.currentX, p.currentY, paint);
    }
}
