/*
 * Drags a cached bitmap of the selected content. Touch-down renders it through
 * redrawCanvasWithOffset, and each move sets the offset from the first touch. onDrawLayer previews
 * the bitmap at that offset, and touch-up stamps it onto the source canvas there and releases the
 * cache. Moves read mFirstPoint, so touch-down must come first.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Canvas;
import android.util.Log;

public class MoveViewLayer extends ViewLayer {

	private String TAG = "MoveViewLayer";
	
	public MoveViewLayer(float startX, float startY, int canvasWidth,
			int canvasHeight, int srcCanvasWidth, int srcCanvasHeight) {
		super(startX, startY, canvasWidth, canvasHeight, srcCanvasWidth,
				srcCanvasHeight);
	}

	@Override
	public void onTouchDown(float x, float y) {
		mFirstPoint = new SerPoint(x, y);
		// Both differences are zero here, so the preview starts at the origin.
		mStartPoint.x = x - mFirstPoint.x;
		mStartPoint.y = y - mFirstPoint.y;
		draw();
	}

	@Override
	public void onTouchMove(float x, float y) {
		mStartPoint.x = x - mFirstPoint.x;
		mStartPoint.y = y - mFirstPoint.y;
	}

	@Override
	public void onTouchUp(float x, float y) {
		getCanvasSrc().drawBitmap(
                mBitmap,
                mStartPoint.x,
                mStartPoint.y,
                mPaint);
		this.finalize();
	}

	@Override
	public void onDrawLayer(Canvas canvas) {
		canvas.drawBitmap(
                mBitmap,
                mStartPoint.x,
                mStartPoint.y,
                mPaint);
	}

	@Override
	public void draw() {
		redrawCanvasWithOffset();
	}

	@Override
	public void finalize(){
		mPenTools = null;
		this.recycleCacheBitmap();
		Log.i(TAG, "finalize");
	}
	
}
