/*
 * Draws the rectangle with the tool's first and current points as opposite corners.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.painttools.FirstCurrentPosition;
import com.melretro.wkpaintview.utils.PaintViewMath;

/**
 * Rectangle with the down point and the last point as opposite corners.
 */
public class Rectangle extends ShapeAbstract {

    public Rectangle(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        FirstCurrentPosition p = mTool.getFirstLastPoint();
        // Corners are normalized by getValidRect, so a drag in any direction gives a rectangle
        // with left <= right and top <= bottom.
        canvas.drawRect(PaintViewMath.getValidRect(p.firstX, p.firstY, p.currentX, p.currentY), paint);
    }
}
