/*
 * Draws a square anchored at the tool's first point, growing into the quadrant of the current
 * point.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.painttools.FirstCurrentPosition;
import com.melretro.wkpaintview.utils.PaintViewMath;

/**
 * Square from the down point toward the last point, its side the larger of the two distances.
 */
public class Square extends ShapeAbstract {

    public Square(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        FirstCurrentPosition p = mTool.getFirstLastPoint();
        float dx = p.currentX - p.firstX;
        float dy = p.currentY - p.firstY;
        // Side is the larger offset, and each corner coordinate keeps its drag direction: first
        // (10,10) and current (4,13) give dx -6, dy 3, side 6, corner (4,16), square (4,10,10,16).
        float side = Math.max(Math.abs(dx), Math.abs(dy));
        float x = p.firstX + (dx < 0 ? -side : side);
        float y = p.firstY + (dy < 0 ? -side : side);
        canvas.drawRect(PaintViewMath.getValidRect(p.firstX, p.firstY, x, y), paint);
    }
}
