/*
 * Base class for a drawing layer that owns an offscreen ARGB bitmap the size of the view, a dashed
 * blue stroke paint and a rectangle fixed at construction. Subclasses draw and handle touch
 * events. Two helpers work on the rectangle and on tools: one moves the rectangle's pixels from a
 * separate source bitmap into this layer, and the other redraws a tool's path shifted by the
 * offsets from setPenTools. The source bitmap and source canvas must be set before
 * redrawCanvasWithOffset runs.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.interfaces.ToolInterface;
import com.melretro.wkpaintview.painttools.PenAbstract;

import java.util.ArrayList;

public abstract class ViewLayer {

	private String TAG = "ViewLayer";
	/**
	 * These offsets are subtracted from tool paths in redrawPathWithOffset. They stay zero until
	 * setPenTools is called.
	 */
	protected int mOffSetX = 0;
	protected int mOffSetY = 0;
	private float mRectLeft;
	private float mRectTop;
	protected int mRectWidth;
	protected int mRectHeight;
	private int mViewWidth;
	private int mViewHeight;
	protected SerPoint mStartPoint; //容器左上角点
	protected SerPoint mCenterPoint; //容器中心点
	protected Paint mPaint;

	protected Canvas mCanvas;
	protected Bitmap mBitmap;
	protected ArrayList<ToolInterface> mPenTools;
	protected SerPoint mFirstPoint; // 单击屏幕时的初始点
	protected SerPoint mCurrentPoint;


	/**
	 * Stores the caller's list reference itself and the offsets that subclasses apply when they
	 * redraw the tools.
	 */
	public void setPenTools(ArrayList<ToolInterface> penTools,int x, int y) {
		//所有点的偏移量
		mOffSetX =x;
		mOffSetY =y;
		this.mPenTools = penTools;
	}

	public ViewLayer(float rectLeft, float rectTop, int rectWidth, int rectHeight,
					 int viewWidth, int viewHeight) {
		mRectLeft = rectLeft;
		mRectTop = rectTop;
		mRectWidth = rectWidth;
		mRectHeight = rectHeight;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		// Integer division happens before the addition, so an odd width of 101 gives 50.
		mCenterPoint = new SerPoint(mRectWidth / 2 + rectLeft, mRectHeight / 2 + rectTop);
		mStartPoint = new SerPoint(rectLeft, rectTop);

		// The bitmap is view-sized, not rectangle-sized, so the rectangle's view coordinates can
		// be used directly on mCanvas.
		createCanvasBitmap(viewWidth, viewHeight);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLUE);//蓝色
		mPaint.setStrokeWidth(10);

		// Stamps the makePathDash shape every 12 pixels from phase 0, bending each stamp to follow
		// the stroke.
		PathDashPathEffect effect = new PathDashPathEffect(makePathDash(), 12, 0, PathDashPathEffect.Style.MORPH);
		mPaint.setPathEffect(effect);
	}

	private Canvas mCanvasSrc;
	private Bitmap mBitmapSrc;

	public Bitmap getBitmapSrc() {
		return mBitmapSrc;
	}

	public void setBitmapSrc(Bitmap bitmapSrc) {
		this.mBitmapSrc = bitmapSrc;
	}

	public Canvas getCanvasSrc() {
		return mCanvasSrc;
	}

	public void setCanvasSrc(Canvas canvasSrc) {
		this.mCanvasSrc = canvasSrc;
	}

	protected void createCanvasBitmap(int width, int height) {
		mCanvas = new Canvas();
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
	}

	protected void recycleCacheBitmap() {
		// Skips a bitmap that is null or already recycled, so a second call does nothing.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	public SerPoint getCenterPoint() {
		return mCenterPoint;
	}

	public SerPoint getStartPoint() {
		return mStartPoint;
	}

	public abstract void onDrawLayer(Canvas canvas);

	public abstract void draw();

	public abstract void onTouchDown(float x, float y);

	public abstract void onTouchMove(float x, float y);

	public abstract void onTouchUp(float x, float y);


	@Override
	public abstract void finalize();

	/**
	 * The shape spans x from 0 to 12, which matches the 12-pixel advance, so the stamps meet end
	 * to end.
	 */
	private static Path makePathDash() {
		Path p = new Path();

		p.moveTo(4, 0);
		p.lineTo(0, -4);
		p.lineTo(8, -4);
		p.lineTo(12, 0);
		p.lineTo(8, 4);
		p.lineTo(0, 4);
		return p;
	}

	// 以偏移后的路径和不透明画笔把工具画到本层，然后恢复原路径和透明度
	protected void redrawPathWithOffset(ToolInterface tool) {
		Path path = ((Shapable) tool).getPath();
		// The tool's own path is copied so it stays unshifted and can be restored after drawing.
		Path tmpPath = new Path(path);
		tmpPath.offset(-mOffSetX, -mOffSetY);
		((Shapable) tool).setPath(tmpPath);
		PenAbstract abstractTool = (PenAbstract) tool;
		// The alpha is saved because setAlpha changes the tool's own paint.
		int alpha = abstractTool.mPenPaint.getAlpha();
		abstractTool.mPenPaint.setAlpha(255);
		tool.draw(mCanvas);
		abstractTool.mPenPaint.setAlpha(alpha);
		((Shapable) tool).setPath(path);
	}

	protected void redrawCanvasWithOffset() {
		Rect rectSrc = new Rect();
		// The casts truncate, so left 10.7 with width 100 gives left 10 and right 110.
		rectSrc.left = (int) mRectLeft;
		rectSrc.top = (int) mRectTop;
		rectSrc.right = (int) mRectLeft + mRectWidth;
		rectSrc.bottom = (int) mRectTop + mRectHeight;

		// Using the same rectangle as source and destination copies the pixels without scaling or
		// moving them.
		mCanvas.drawBitmap(getBitmapSrc(), rectSrc, rectSrc, null);

		Paint paint = new Paint();
		// CLEAR makes the region transparent in the source, so the pixels end up moved into this
		// layer rather than duplicated.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mCanvasSrc.drawRect(rectSrc, paint);

	}

}
