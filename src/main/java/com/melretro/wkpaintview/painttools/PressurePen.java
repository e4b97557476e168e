/*
 * Draws a pressure-sensitive stroke by stamping either filled circles or a tinted texture bitmap
 * at fixed spacing along the path that the base pen builds from touch events. Each touchDown,
 * touchMove and touchUp call measures how far the path has grown since the last call and stamps
 * only that new length. Size and alpha are interpolated between the previous and the current
 * pressure. A stroke that laid no stamp gets one dot at touchUp, and the texture is then released;
 * redraw rebuilds the path from stored points, reloads the texture and stamps it all again.
 */
package com.melretro.wkpaintview.painttools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.melretro.wkpaintview.interfaces.PressurePenInterface;
import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.SerPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PressurePen extends PenAbstract implements PressurePenInterface {
	private static final String TAG = "PressurePen";
	private Context mContext;
	private Paint mPressurePaint; //绘制压力笔的画笔
	private Bitmap filterBitmap; //画笔滤镜位图及其宽高
	private float filterBitmapWidth = 0;
	private float filterBitmapHeight = 0;
	/**
	 * Path length already covered by stamps; the next drawPathTexture starts here so nothing is
	 * stamped twice, and it is reset to 0 whenever mPath starts over.
	 */
	private float lastLengthOfPath = 0;
	/**
	 * Scratch buffer for Matrix.getValues, reused to read each stamp's centre from the translation
	 * entries.
	 */
	private float []mLocalMatrixValues = new float[9];
	PathMeasure mPathMeasure;
	private float fSegmentLen = 1.6f; //沿路径绘制纹理的间距
	private int mPenAlpha = 255; //透明度
	private float mFinalPenSizeDiff;  //最大画笔尺寸与最小画笔尺寸的差值
	private int mFinalPenAlphaDiff;  //最大画笔透明度与最小画笔透明度的差值
	private float  mPrevPressure = 0.1f;  //先前点的压力值
	
	protected String mPenResPath = "";  //画笔滤镜位图的路径
	private int mPenResId = 0; //画笔滤镜位图的资源Id
	
	private boolean bHasDraw = false;  //本笔画是否已绘制过纹理，未绘制则为奇点
	
	private int pointsCount = 0;   //当前PressurePen 中已经存储了多少个点
	@Override
	public String toString() {
		return super.getPenProp().toString();
	}
	public PressurePen(Context context,PenProp pProp){
		super(pProp);
		mContext = context;		
		mPenAlpha = pProp.getAlpha();
		// The path is set before loading because the bubble, mark and pencil pens override
		// setFilterBitmapRes to fix their asset; an empty path leaves filterBitmap null, and
		// stamps are then circles.
		setFilterBitmapRes(mPenResPath);
		initFilterBitmap(mPenResPath);
		// The inherited paint is made fully transparent, so visible output comes from
		// mPressurePaint.
		mPenPaint.setAlpha(0);
		//设置绘制压力笔、第一个点的Paint
        mPressurePaint = new Paint();
        mPressurePaint.setAlpha(mPenAlpha);
        mPressurePaint.setColor(pProp.getColor());        
        mPressurePaint.setDither(true);
        mPressurePaint.setAntiAlias(true);
        mPressurePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPressurePaint.setStrokeJoin(Paint.Join.ROUND);
        mPressurePaint.setStrokeCap(Paint.Cap.ROUND);
        
        mPathMeasure =new PathMeasure();
        
        //设置PressurePen 不同子类的不同实例变量
        initParameter();
        
        //先计算一些变量
        mFinalPenSizeDiff = pProp.getMaxSize() - pProp.getMinSize();
        mFinalPenAlphaDiff = pProp.getMaxAlpha() - pProp.getMinAlpha();
	}	
	
	private void initFilterBitmap(String penRes) {
		// Loads only when a path is set and no texture is held, so repeated calls keep the current
		// bitmap; on a missing stream or a failed decode it logs and returns with filterBitmap
		// still null.
		if(penRes!=null && !penRes.equals("")){
			if(filterBitmap == null){
				InputStream is = this.getClass().getResourceAsStream(penRes);
				if (is == null) {
					Log.e(TAG, "penRes = " + penRes);
					Log.e(TAG, "is == null, can not get file asset for pen bitmap res");
					return;
				}
				Bitmap mBitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (mBitmap == null) {
					Log.e(TAG,"mBitmap == null, can not get file asset for pen bitmap res");
					return;
				}
				filterBitmap = getFilterBitmap(mBitmap);
				filterBitmapWidth = filterBitmap.getWidth();
				filterBitmapHeight = filterBitmap.getHeight();
			}
		}
	}
	private void initFilterBitmap(int iRes) {
		if(iRes == 0){
			return;
		}
		if(filterBitmap == null){
			Resources resource = mContext.getResources();
			filterBitmap = getFilterBitmap(BitmapFactory.decodeStream(resource.openRawResource(iRes)));
			filterBitmapWidth = filterBitmap.getWidth();
			filterBitmapHeight = filterBitmap.getHeight();
		}
	}
	public Bitmap getFilterBitmap(Bitmap mBitmap){
		// Fills a new ARGB bitmap with the pen colour, then DST_IN keeps that colour only where
		// the source has alpha, scaled by it, so the texture's alpha becomes a mask in the pen
		// colour.
		Bitmap filterBitmap = Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(filterBitmap);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		c.drawColor(super.getPenColor());
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(mBitmap, 0, 0, paint);
        return filterBitmap;
	}

	@Override
	public void touchDown(Canvas canvas, float x, float y,float pressure) {
		super.touchDown(canvas, x, y, pressure);
		drawPathTexture(canvas,pressure);
		setPrevPressure(pressure);
		pointsCount++;
		// Cleared after the touchDown stamping, so only stamps laid by later moves or by touchUp
		// stop the stroke being drawn as a lone dot.
		bHasDraw = false;
	}
	@Override
	public void touchMove(Canvas canvas, float x, float y,float pressure) {
		super.touchMove(canvas, x, y,pressure);
		drawPathTexture(canvas,pressure);
		setPrevPressure(pressure);
		pointsCount++;
		
	}
	@Override
	public void touchUp(Canvas canvas, float x, float y,float pressure) {
		super.touchUp(canvas, x, y, pressure);
		//如果还没有绘制过纹理，那就是奇点
		if(!bHasDraw){
			this.drawPathFirstPoint(canvas,pressure);
		}
		drawPathTexture(canvas,pressure);	
		// The dot and the last stamps are drawn before the texture is recycled, because both may
		// read filterBitmap.
		if(filterBitmap != null){
			filterBitmap.recycle();
			filterBitmap = null;
		}
		
		// Resets the covered length so the next stroke stamps from its own start.
		lastLengthOfPath = 0;
		pointsCount = 0;
	}
	
	//绘制第一个点样式或者奇点样式，第一个点没有方向
	private void drawPathFirstPoint(Canvas canvas,float pressure){
		 	if (mPenResPath.equals("")) {
		 		// With no texture this is a circle whose diameter is a tenth of the pen size; the
		 		// textured branch scales the bitmap to the same width and height.
		 		canvas.drawCircle(getCurrentX(), getCurrentY(), (getPenSize() * 0.1f) / 2, mPressurePaint);
		 	} else   {
		 		Matrix matrix = new Matrix();
		 		// Translate to the point, scale about that point, then pre-translate by half the
		 		// bitmap so the bitmap's centre lands on the point.
		 		matrix.postTranslate(getCurrentX(), getCurrentY());
		 		matrix.getValues(mLocalMatrixValues);
		 		matrix.postScale((getPenSize() * 0.1f)/filterBitmapWidth,(getPenSize() * 0.1f)/filterBitmapHeight,mLocalMatrixValues[Matrix.MTRANS_X],mLocalMatrixValues[Matrix.MTRANS_Y]);//缩放
		 		matrix.preTranslate(-filterBitmapWidth/2,-filterBitmapHeight/2);
		 		canvas.drawBitmap(filterBitmap, matrix, mPressurePaint);
		 	}
	}
	
	private float calFinalPenSize(float pressure){
		// Linear in pressure: 0 gives the minimum size and 1 the maximum, e.g. min 2, max 12,
		// pressure 0.5 gives 7.
		return 	getPenMinSize() + mFinalPenSizeDiff * pressure;
	}
	private int calFinalAlpha(float pressure){
		// Same mapping for alpha; drawPathTexture uses 255 minus this, so with min 0, max 200 and
		// pressure 0.5 the stamp alpha is 255 - 100 = 155.
		return 	getPenProp().getMinAlpha() + (int)(mFinalPenAlphaDiff * pressure);
	}
	private void drawPathTexture(Canvas canvas,float pressure){
		//先获得两个端点的压力值，中间各点的压力按线性插值
		float fromPressure = getPrevPressure();
		float toPressure = pressure;
		mPathMeasure.setPath(mPath, false);
		
		// Stamps needed for the new length, e.g. length 10, covered 0, spacing 1.6 gives
		// round(6.25) = 6 stamps at 0, 1.6 up to 8.0. If under half a spacing was added nothing is
		// drawn and lastLengthOfPath stays, so that length is counted next time.
		int pointsNum = Math.round((mPathMeasure.getLength()-lastLengthOfPath)/fSegmentLen);
		if(pointsNum == 0){
			return;
		}
		// Per-stamp pressure step; stamp i gets from - diff*i, so pressure moves from the previous
		// value toward the current one, the last stamp stopping one step short.
		float diff = (fromPressure - toPressure)/pointsNum;
		Matrix matrix = new Matrix(); 
		for(int i = 0;i < pointsNum ;i++){
			// The translation values are the stamp center.
			mPathMeasure.getMatrix(lastLengthOfPath + i*fSegmentLen, matrix,
					PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
			matrix.getValues(mLocalMatrixValues);
			float pointPressure = fromPressure - diff*i;
			mPressurePaint.setAlpha(255 - calFinalAlpha(pointPressure));
			if (mPenResPath.equals("")) {
		 		canvas.drawCircle(mLocalMatrixValues[Matrix.MTRANS_X], mLocalMatrixValues[Matrix.MTRANS_Y], calFinalPenSize(pointPressure)/2, mPressurePaint);
		 	}else  {	
		 		if(this instanceof PressurePencil){
		 			matrix.preRotate(((int)mLocalMatrixValues[Matrix.MTRANS_X]*(int)mLocalMatrixValues[Matrix.MTRANS_Y])%360);//保证绘制出的位图的每个点都不一样
		 		}
		 		// The tangent rotation from getMatrix is kept, and the scale factors map the
		 		// bitmap's width and height to the pen size for this pressure, about the stamp
		 		// centre.
		 		matrix.postScale((calFinalPenSize(pointPressure))/filterBitmapWidth,calFinalPenSize(pointPressure)/filterBitmapHeight,mLocalMatrixValues[Matrix.MTRANS_X],mLocalMatrixValues[Matrix.MTRANS_Y]);//缩放
		 		matrix.preTranslate(-filterBitmapWidth/2,-filterBitmapHeight/2);
		 		canvas.drawBitmap(filterBitmap,matrix, mPressurePaint);		 		
		 	}			
			bHasDraw = true;
		}
		// Marks the whole current path as covered, so any length past the last stamp is skipped
		// rather than carried into the next call.
		lastLengthOfPath = mPathMeasure.getLength();	
	}
	
	protected void drawWholePathTexture(Canvas canvas, SerPath serPath) {
		mPath.reset();
		// Stamps from a fresh copy of the stored points, with mPath rebuilt from them.
		ArrayList<SerPoint> points = new ArrayList<SerPoint>();
		for (int i = 0 ; i < serPath.mPoints.size(); i++) {
			points.add(new SerPoint(serPath.mPoints.get(i).x, serPath.mPoints.get(i).y, serPath.mPoints.get(i).getPressure()));
		}
		serPath = new SerPath(points);
		float x,y;
		float pressure = 1;
		
		int pointCount = serPath.mPoints.size();
		SerPoint point0 = serPath.mPoints.get(0);
		x = point0.x;
		y = point0.y;
		mPath.moveTo(x, y);
		setPrevPressure(point0.getPressure());
		// For a short path one dot is drawn at the second stored point, the same as a lone dot in
		// touchUp.
		if(pointCount <= 2){
			SerPoint pointN = serPath.mPoints.get(1);
			mPath.moveTo(pointN.x, pointN.y);
			super.setCurrentX(pointN.x);
			super.setCurrentY(pointN.y);
			drawPathFirstPoint(canvas,1);  //点数不超过2个时按奇点绘制，压力默认为1
		}else{
			float midX;
			float midY;
			SerPoint serPoint;
			for (int i = 1 ; i < pointCount-1; i++) {
				serPoint = serPath.mPoints.get(i);
				// Each curve uses the previous point as control and ends midway to the current
				// one, smoothing the polyline; e.g. points (0,0),(10,0),(10,10) give
				// quadTo(0,0,5,0) and then a line to (10,10).
				midX = (serPoint.x + x)/2;
				midY = (serPoint.y + y)/2;				
				mPath.quadTo(x, y, midX, midY);
				x = serPoint.x;
				y = serPoint.y;				
				pressure = serPath.mPoints.get(i).getPressure();
				// Stamping after each segment lets pressure interpolate between consecutive stored
				// points.
				drawPathTexture(canvas,pressure);
				setPrevPressure(pressure);
			}
			serPoint = serPath.mPoints.get(pointCount-1);
			// The last point is reached with a straight line.
			mPath.lineTo(serPoint.x, serPoint.y);
			drawPathTexture(canvas,serPoint.getPressure());
		}
	}

	public float getPrevPressure() {
		return mPrevPressure;
	}
	public void setPrevPressure(float prevPressure) {
		this.mPrevPressure = prevPressure;
	}
	@Override
	public void redraw(Canvas canvas,SerPath serPath) {
		super.draw(canvas);	//画出除path外的东西
		// mPath is rebuilt from empty, so stamping must restart at length 0. The texture that
		// touchUp released is loaded again.
		lastLengthOfPath = 0;
		initFilterBitmap(mPenResPath);
		drawWholePathTexture(canvas,serPath);
	}
	public float getSegmentLen() {
		return fSegmentLen;
	}
	public void setSegmentLen(float fLen) {
		// Spacing in path length between stamps; smaller values give denser strokes and more draw
		// calls.
		this.fSegmentLen = fLen;
	}
	@Override
	public int getPenAlpha() {
		return mPenAlpha;
	}
	@Override
	public void setPenAlpha(int nAlpha) {
		if (nAlpha != -1) {//-1为无效值，此时不修改透明度
			mPenAlpha = nAlpha;
			mPressurePaint.setAlpha(mPenAlpha);
		}
	}
	@Override
	public void setFilterBitmapRes(int iRes){
		this.mPenResId = iRes;
	}
	@Override
	public void setFilterBitmapRes(String penRes) {
		// Copies the given path; the bubble, mark and pencil pens override this and ignore the
		// argument.
		mPenResPath = new String(penRes);
	}	
	//子类初始化参数
	public void initParameter(){
	
	}
}
