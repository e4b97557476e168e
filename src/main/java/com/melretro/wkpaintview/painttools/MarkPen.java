/*
 * A pen with translucent paint (alpha 150 of 255) and square stroke ends.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.Paint;

public class MarkPen extends PenAbstract {

	public MarkPen(PenProp penProp) {
		super(penProp);
		mPenPaint.setAlpha(150);
		mPenPaint.setStrokeCap(Paint.Cap.SQUARE);
	}
}
