/*
 * A pen that draws its strokes with square ends instead of the base class's round ends.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.Paint;

public class BrushPen extends PenAbstract {

	public BrushPen(PenProp penProp) {
		super(penProp);
		mPenPaint.setStrokeCap(Paint.Cap.SQUARE);
	}
}
