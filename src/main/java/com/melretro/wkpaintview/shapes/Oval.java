/*
 * Draws an oval fitted to the box spanned by the tool's first and current points.
 */
package com.melretro.wkpaintview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.painttools.FirstCurrentPosition;
import com.melretro.wkpaintview.utils.PaintViewMath;

/**
 * Oval inside the box of the down point and the last point.
 */
public class Oval extends ShapeAbstract {

    public Oval(Shapable tool) {
        super(tool);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        FirstCurrentPosition p = mTool.getFirstLastPoint();
        // getValidRect orders the corners, so dragging up-left works: (10,10) to (2,4) gives the
        // box (2,4,10,10).
        canvas.drawOval(PaintViewMath.getValidRect(p.firstX, p.firstY, p.currentX, p.currentY), paint);
    }
}
