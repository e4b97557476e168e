/*
 * Scales the selected content about mCenterPoint by dragging. Touch-down renders the paths into
 * the cached bitmap, and moves turn the drag distance into scale factors. onDrawLayer draws the
 * bitmap scaled by those factors, and touch-up only releases the tools and cache.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Canvas;

import com.melretro.wkpaintview.interfaces.ToolInterface;

public class ScaleViewLayer extends ViewLayer {

	private String TAG = "ScaleViewLayer";
	
	private float mScaleX = 0;
	private float mScaleY = 0;

	public ScaleViewLayer(float startX, float startY, int canvasWidth,
			int canvasHeight, int srcCanvasWidth, int srcCanvasHeight) {
		super(startX, startY, canvasWidth, canvasHeight, srcCanvasWidth,
				srcCanvasHeight);
	}

	public float getScaleX(){
		return mScaleX;
	}
	
	public float getScaleY(){
		return mScaleY;
	}
	
	@Override
	public void onTouchDown(float x, float y) {
		mFirstPoint = new SerPoint(x, y);
		draw();
	}

	@Override
	public void onTouchMove(float x, float y) {
		float currX = x - mFirstPoint.x;
		float currY = y - mFirstPoint.y;
		// Each axis maps drag distance d to |(d + 100) / 100|: 0 gives 1, +50 gives 1.5, -100
		// gives 0 and -300 gives 2.
		currX = Math.abs((currX + 100.0f)/100.0f);
		currY = Math.abs((currY + 100.0f)/100.0f);
		mScaleX = currX;
		mScaleY = currY;
	}

	@Override
	public void onTouchUp(float x, float y) {
		this.finalize();
	}

	@Override
	public void onDrawLayer(Canvas canvas) {
		canvas.save();
		canvas.scale(mScaleX, mScaleY, mCenterPoint.x, mCenterPoint.y);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	@Override
	public void draw() {		
		for (ToolInterface tool : mPenTools) {
			redrawPathWithOffset(tool);
		}
	}

	@Override
	public void finalize(){
		mPenTools = null;
		this.recycleCacheBitmap();
	}
}
