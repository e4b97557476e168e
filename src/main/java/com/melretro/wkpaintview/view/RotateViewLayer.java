/*
 * Rotates the selected content around mCenterPoint by dragging. Touch-down renders the paths into
 * the cached bitmap and records the starting angle. Each move stores the angle swept since then,
 * and onDrawLayer draws the bitmap rotated by that angle. Touch-up only releases the tools and
 * cache.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.interfaces.ToolInterface;

public class RotateViewLayer extends ViewLayer {

	private String TAG = "RotateViewLayer";

	private double mRotateAngle = 0;
	private double mRotateAngleFirst = 0;

	public RotateViewLayer(float startX, float startY, int canvasWidth,
			int canvasHeight, int srcCanvasWidth, int srcCanvasHeight) {
		super(startX, startY, canvasWidth, canvasHeight, srcCanvasWidth,
				srcCanvasHeight);
	}

	public double getRotateAngle() {
		return mRotateAngle;
	}

	@Override
	public void onTouchDown(float x, float y) {
		mFirstPoint = new SerPoint(x, y);
		mRotateAngleFirst = Math.toDegrees(Math.atan2(y - mCenterPoint.y, x
				- mCenterPoint.x));
		draw();
	}

	@Override
	public void onTouchMove(float x, float y) {
		double currAngle = Math.toDegrees(Math.atan2(y - mCenterPoint.y, x
				- mCenterPoint.x));
		// Angles come from atan2 in degrees, measured from the center. For example, with the
		// center at (100,100), a touch-down at (200,100) gives 0 and a move to (100,200) gives 90,
		// so the rotation is 90.
		mRotateAngle = currAngle - mRotateAngleFirst;
	}

	@Override
	public void onTouchUp(float x, float y) {
		this.finalize();
	}

	@Override
	public void onDrawLayer(Canvas canvas) {
		canvas.save();
		canvas.rotate((float) mRotateAngle, mCenterPoint.x, mCenterPoint.y);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	@Override
	public void draw() {
		for (ToolInterface tool : mPenTools) {
			redrawPathWithOffset(tool);
		}
		Paint circle = new Paint(mPaint);
		circle.setPathEffect(mPaint.getPathEffect());
		mCanvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mRectWidth / 12,
				circle);
	}

	@Override
	public void finalize() {
		mPenTools = null;
		this.recycleCacheBitmap();
	}
}
