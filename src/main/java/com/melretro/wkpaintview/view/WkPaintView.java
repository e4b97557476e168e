/*
 * Renders pen strokes into an offscreen ARGB bitmap and keeps each stroke as a SerPath in a
 * PathInfo model, so strokes can be redrawn, erased, selected, moved, rotated, scaled, undone and
 * saved. onTouchEvent filters input by tool type, pen mode and lock, then routes it by
 * mStateMachine: in drawing state to touchEventStylus or touchEventEraser, and in move, rotate or
 * scale state to the statemachineTouch methods, which drive a ViewLayer over gRectSelect. The
 * rectSelect methods mark paths and switch state. mBitmap stays null until onSizeChanged or
 * loadBitmap creates it, and many operations rebuild it with clearCanvas followed by a redraw of
 * the paths.
 */
package com.melretro.wkpaintview.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melretro.wkpaintview.interfaces.PaintViewHolder;
import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.interfaces.ShapesInterface;
import com.melretro.wkpaintview.interfaces.ToolInterface;
import com.melretro.wkpaintview.painttools.BlurPen;
import com.melretro.wkpaintview.painttools.BrushPen;
import com.melretro.wkpaintview.painttools.EmbossPen;
import com.melretro.wkpaintview.painttools.Eraser;
import com.melretro.wkpaintview.painttools.MarkPen;
import com.melretro.wkpaintview.painttools.PenAbstract;
import com.melretro.wkpaintview.painttools.PenProp;
import com.melretro.wkpaintview.painttools.Pencil;
import com.melretro.wkpaintview.painttools.PlainPen;
import com.melretro.wkpaintview.painttools.PressurePen;
import com.melretro.wkpaintview.painttools.PressurePenBubble;
import com.melretro.wkpaintview.painttools.PressurePenInk;
import com.melretro.wkpaintview.painttools.PressurePenMark;
import com.melretro.wkpaintview.painttools.PressurePencil;
import com.melretro.wkpaintview.shapes.Circle;
import com.melretro.wkpaintview.shapes.Curv;
import com.melretro.wkpaintview.shapes.Line;
import com.melretro.wkpaintview.shapes.Oval;
import com.melretro.wkpaintview.shapes.Rectangle;
import com.melretro.wkpaintview.shapes.ShapeAbstract;
import com.melretro.wkpaintview.shapes.Square;
import com.melretro.wkpaintview.utils.BitMapUtils;
import com.melretro.wkpaintview.utils.LogUtil;
import com.melretro.wkpaintview.view.PathsHeader.PATH_STATUS;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends View directly, so its handlers run on the UI thread and read and write the same fields
 * without locking; calls from elsewhere must come from that thread too.
 */
public class WkPaintView extends View {
    /**
     * Gates the Log.i diagnostics in this class; the LogUtil.dev calls in touchEventStylus are not
     * wrapped in it.
     */
    public static boolean DEBUG = false;

    /**
     * Pressure given to every finger sample in onTouchEvent in place of the pressure the event
     * reports.
     */
    private static final float DEFAULT_FINGER_PRESSURE = 0.80F;

    /**
     * Seed for mPrevVelocity at the start of each stroke; touchUpResetVar restores it. The
     * velocity filter keeps 40% of the previous value, so with speed thinning on, the first move
     * of a stroke gets 0.4 × 50 = 20 added to its velocity and starts thin.
     */
    private static final float DEFAULT_PRV_VELOCITY = 50.0F;

    /**
     * Extra width, in pixels, of the clearing stroke deletePaths draws over an erased path, so the
     * cleared band is 5 px wider than the stroke itself.
     */
    private static final int ERASER_SIZE_PLUS = 5;

    /**
     * Action codes for rectSelect and rectSelectBitmap; each picks both the status given to the
     * chosen paths and the state entered afterwards.
     */
    public static final int RECT_SELECT_ACTION_DELETE = 0;

    public static final int RECT_SELECT_ACTION_MOVE = 1;

    public static final int RECT_SELECT_ACTION_ROTATE = 2;

    public static final int RECT_SELECT_ACTION_STRETCH = 3;

    public static final int RECT_SELECT_ACTION_SELECT = 4;

    /**
     * Values of mStateMachine. onTouchEvent acts only on STATE_DRAW, STATE_MOVE, STATE_ROTATE and
     * STATE_SCALE; in any other state an allowed event is consumed and nothing happens.
     */
    protected static final int STATE_DRAW = 0;

    protected static final int STATE_ERASE = 1;

    protected static final int STATE_SELECT = 2;

    protected static final int STATE_MOVE = 3;

    protected static final int STATE_ROTATE = 4;

    protected static final int STATE_SCALE = 5;

    protected static final int STATE_LOCK = 6;

    private static final String TAG = "WkPaintview";

    /**
     * Red, 3 px, dashed outline that drawSelectLayer draws around gRectSelect while a move, rotate
     * or scale selection waits for its first touch.
     */
    private Paint mSelectPaint;

    /**
     * Layer that carries the selected strokes during a move, rotate or scale drag.
     * statemachineTouchDown creates it to match mStateMachine and statemachineTouchUp casts it by
     * that same state, so the two must agree; it is null outside a drag.
     */
    private ViewLayer mViewLayer;

    public static final String Version = "V1.6.8_2019_03_06";

    /**
     * Canvas bound to mBitmap. Every rebuild of mBitmap creates a new one, so code must read the
     * field each time rather than keep a reference.
     */
    protected Canvas mCanvas = null;

    /**
     * Tool that receives the live stroke. createNewPen replaces it on every call, including the
     * calls made while redrawing saved paths, in rectSelect and in addSerPath, so touchEventStylus
     * rebuilds it from mCurPenProp at each touch down before using it.
     */
    private ToolInterface mCurrentPainter = null;

    /**
     * Offscreen layer holding every rendered stroke; onDraw copies it to the screen at the origin.
     * It is null until createCanvasBitmap or loadBitmap sets it.
     */
    private Bitmap mBitmap = null;

    /**
     * Separate target for firstDrawRedrawAllPaths, created by createFirstDrawBitmap together with
     * mFirstDrawCanvas.
     */
    private Bitmap mFirstDrawBitmap = null;

    private Canvas mFirstDrawCanvas = null;

    /**
     * Copy of the image passed to loadBitmap; clearCanvas and clearAll recycle it.
     */
    protected Bitmap mOrgBitMap = null;

    /**
     * View width recorded by onSizeChanged; clearCanvas and clearAll rebuild the bitmap at this
     * size, and the view layers get it as their bounds.
     */
    private int mBitmapWidth = 0;

    private int mBitmapHeight = 0;

    private int mBackGroundColor = DEFAULT.BACKGROUND_COLOR_DEFAULT;

    private Paint mBitmapPaint = null;

    /**
     * Properties of the pen the user draws with. createNewPen clones them, so later setter calls
     * affect only strokes started afterwards.
     */
    private PenProp mCurPenProp = new PenProp();

    private int DEFAULT_ALPHA = -1;

    /**
     * Eraser width in pixels, used by deletePaths both for the swept box and for the hit radius.
     */
    private int mEraserSize = 25;

    private ShapesInterface mCurrentShape = null;

    private boolean mSmoothFlag = true;

    /**
     * Reused rectangle for partial invalidation; calRefreshRect fills and returns this very
     * object.
     */
    private final Rect mInvalidRect = new Rect();

    /**
     * Margin around touch points in invalidate rectangles: the pen size truncated plus 1, and at
     * least 1. init and the pen size setters recompute it.
     */
    private int mInvalidateExtraBorder = 10;

    /**
     * Stroke model holding the list of SerPath objects with their statuses, the undo and redo data
     * and the serialisation.
     */
    private PathInfo mPathInfo = new PathInfo();

    /**
     * IDs reported to onLineDelete during one erase or delete pass, handed to onVastLineDeleteEnd
     * and then cleared. They are added only while a delete callback is set.
     */
    private ArrayList<Integer> mIdsToBeDeletedArrayList = new ArrayList<Integer>();

    protected int mPreStateMachine = STATE_DRAW;

    /**
     * Current interaction mode, which onTouchEvent switches on. The rectSelect methods set move,
     * rotate or scale, and every cancel and clearAll return it to STATE_DRAW.
     */
    protected int mStateMachine = STATE_DRAW;

    /**
     * True between strokes. touchEventStylus ignores moves and ups while it is true, and onDraw
     * draws the live preview only while it is false.
     */
    private boolean isTouchUp = true;

    private int mFirstDraw = 0;

    private Context mContext = null;

    private float mPrevPressure = 1.0f;

    private boolean bPressurePenFlag = true;

    /**
     * When true, stylus, finger and mouse input goes to touchEventEraser instead of drawing; an
     * eraser tool goes there either way.
     */
    private boolean bEraserMode = false;

    /**
     * Which tool type may draw; onTouchEvent compares it directly with MotionEvent tool types.
     */
    private int mPenMode = PEN_MODE.ALL;

    /**
     * Enables the velocity-based thinning of curve strokes in touchEventStylus.
     */
    private boolean bSpeedOptimize = false;

    /**
     * Enables the pressure smoothing at the top of touchEventStylus.
     */
    private boolean bPressureOptimize = false;

    /**
     * Told through surfaceCreated when onSizeChanged creates the first bitmap.
     */
    private PaintViewHolder.Callback mCallback = null;

    /**
     * touchEventStylus reports down, move and up samples to it together with the current path ID.
     */
    private PaintViewHolder.OnTouchCallback mOntouchCallback = null;

    /**
     * Receives onLineDelete for each path that the stroke eraser or the first rectSelect overload
     * deletes, and onVastLineDeleteEnd with the whole batch.
     */
    private PaintViewHolder.OnDeleteCallback mOndeleteCallback = null;

    /**
     * Told of every touch up while a move, rotate or scale selection is active.
     */
    private PaintViewHolder.OnSelectCallback mOnSelectCallback = null;

    /**
     * Set by createCanvasBitmap. While it is false, onSizeChanged creates the bitmap and fires
     * surfaceCreated, and setPathInfo does nothing.
     */
    boolean mSurfaceCreated = false;

    /**
     * Position of the previous sample, used to measure distance for the velocity filter.
     */
    private PointF mPrevPoint = new PointF();

    /**
     * Filtered velocity of the previous sample, in pixels per millisecond.
     */
    private float mPrevVelocity = DEFAULT_PRV_VELOCITY;

    /**
     * Previous filtered pressure; a touch down sets it to PRESSURE_MIN and a touch up to 0.
     */
    float mLastPressure = 0;

    /**
     * Weight of the previous pressure in the smoothing filter; at 0.5, a raw 0.8 following 0.4
     * becomes 0.6.
     */
    private final float PRESSURE_FILTER_WEIGHT = 0.50f;

    /**
     * Weight of the new velocity; the previous velocity keeps the remaining 0.4.
     */
    private final float VELOCITY_FILTER_WEIGHT = 0.60f;

    /**
     * Divides the pen size in the thinning denominator, so pen size 40 adds 0.5 to it.
     */
    private final int PENSIZE_FACTOR = 80;

    /**
     * Lower bound for thinned pressure, the pressure of every touch-down sample, and the velocity
     * used when a sample's velocity is infinite or NaN.
     */
    private final float PRESSURE_MIN = 0.01f;

    /**
     * Last eraser-pen position, where onDraw centres the eraser circle.
     */
    float mEraserX = 0;
    float mEraserY = 0;

    /**
     * Previous stroke-eraser position; each move erases along the segment from here to the new
     * point and then moves this point forward.
     */
    private PointF mEraserStartPoint = new PointF(0, 0);

    /**
     * Event time of the previous move, or -1 before the first move of a stroke, when the interval
     * is measured from the down time instead.
     */
    long mPreTime = -1;

    /**
     * Milliseconds between the last two samples, used as the divisor of the velocity.
     */
    long intervalTime = 1;

    /**
     * Outline for the eraser circle in onDraw; init takes its colour from the pen colour once, and
     * later colour changes don't reach it.
     */
    Paint mEraserPaint = new Paint();

    /**
     * Handed out by getHolder; its setters only store the callbacks in this view's fields.
     */
    private PaintViewHolder mPaintViewHolder = new PaintViewHolder() {

        @Override
        public void setCallback(PaintViewHolder.Callback callback) {
            mCallback = callback;
        }

        @Override
        public void setOnDeleteCallback(OnDeleteCallback callback) {
            mOndeleteCallback = callback;
        }

        @Override
        public void setOnTouchCallback(OnTouchCallback callback) {
            mOntouchCallback = callback;
        }

        @Override
        public void setOnSelectCallback(OnSelectCallback callback) {
            mOnSelectCallback = callback;
        }
    };

    public WkPaintView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public WkPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public WkPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    @Override
    public int hashCode() {
        return mPathInfo.hashCode();
    }

    /**
     * When true, onTouchEvent returns false for every allowed event and the rectSelect methods
     * return at once. addSerPath sets it for its own duration.
     */
    private boolean bLockCanvas = false;

    public void lockCanvas(boolean bLockCanvas) {
        this.bLockCanvas = bLockCanvas;
    }

    public boolean isLockCanvas() {
        return bLockCanvas;
    }

    /**
     * True once a touch down lands inside gRectSelect; the move and up handlers only drive
     * mViewLayer while it is set.
     */
    private boolean bInRectSelect = false;

    /**
     * Rectangle of the last selection, used to hit-test touch downs and outlined by
     * drawSelectLayer.
     */
    Rect gRectSelect = new Rect();

    /**
     * Tools of the strokes highlighted by the last rectSelect; statemachineTouchDown gives them to
     * the new view layer. Null until a rectSelect overload runs.
     */
    ArrayList<ToolInterface> gPenToolsToEdit = null;

    public void setEraserMode(boolean eraserMode) {
        bEraserMode = eraserMode;
    }

    public boolean getEraserMode() {
        return bEraserMode;
    }

    public int getPenMode() {
        return mPenMode;
    }

    /**
     * Accepts only the four PEN_MODE values and keeps the old mode for any other value.
     */
    public void setPenMode(int penMode) {
        if ((PEN_MODE.STYLUS == penMode) || (PEN_MODE.FINGER == penMode) || (PEN_MODE.MOUSE == penMode)
                || (PEN_MODE.ALL == penMode)) {
            mPenMode = penMode;
        }
    }


    /**
     * Runs from every constructor. setWillNotDraw(false) makes the framework call onDraw for this
     * View, and createNewPen leaves mCurrentPainter set before any event arrives.
     */
    private void init() {
        setWillNotDraw(false);

        mCanvas = new Canvas();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mInvalidateExtraBorder = Math.max(1, (int) getPenSize() + 1);

        createNewPen(mCurPenProp);
        mPathInfo.setView(this);
		
        mSelectPaint = new Paint();
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setStrokeWidth(3);
        mSelectPaint.setColor(Color.RED);

        float[] intervals = new float[] {10,10};
        // A 10 px dash, then a 10 px gap, starting 1 px into the pattern.
        DashPathEffect effect = new DashPathEffect(intervals, 1);   
        mSelectPaint.setPathEffect(effect);
        
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setColor(getPenColor());
        mEraserPaint.setDither(true);
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setStrokeWidth(2);
    }

    /**
     * Draws a red outline around the stroke on mCanvas. The paint is copied first because it is
     * the tool's own paint and is recoloured in place. Installing the copy afterwards restores the
     * original look.
     */
    private void highLight(ToolInterface gPenToolInterface) {
        Paint toolPaint;

        toolPaint = ((Shapable) gPenToolInterface).getPaint();
        Paint paintCopy = new Paint(toolPaint);
        toolPaint.setColor(Color.RED);
        float oldWidth = toolPaint.getStrokeWidth();

        // draw a wider red stroke, then cut the original stroke out of it to leave an outline
        toolPaint.setStrokeWidth(oldWidth + 5);
        redrawPath(gPenToolInterface);
        // This DST_OUT pass also removes the stroke's own pixels from mBitmap, so only the red
        // ring shows until the bitmap is redrawn from the paths.
        toolPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        toolPaint.setStrokeWidth(oldWidth);
        redrawPath(gPenToolInterface);

        ((Shapable) gPenToolInterface).setPaint(paintCopy);

        // The view layer later moves, rotates or scales exactly the tools collected here.
        gPenToolsToEdit.add(gPenToolInterface);
    }

    /**
     * Tests a path against a rectangle by sampling it. The spacing equals the current pen size,
     * and each sample becomes a square reaching ceil(size)/2, truncated, from its centre. For size
     * 5 and a 23 px path that gives 5 samples at 0, 5, 10, 15 and 20, each a 4 × 4 box. A path of
     * zero length gives no samples and false. Spacing and box come from the current pen size, not
     * from the path's own size.
     */
    private boolean judgePathIntersect(Path path, Rect rect) {
        PathMeasure measure = new PathMeasure(path, false);

        float[] aCoordinates = new float[9];

        float DISTANCE = 0;
        
        boolean intersect = false;
        
        DISTANCE = getPenSize()*2;
        int d = (int)Math.ceil(measure.getLength() / (DISTANCE/2));
        if (d == 0) {
        	return intersect;
        }
        
        Matrix m = new Matrix();
        Rect r = new Rect();
        int step = (int)(Math.ceil(getPenSize())/2);

        // sample points along the path and test a small box around each one
        for (int i = 0; i < d; i++) {
	        measure.getMatrix(i * (DISTANCE/2), m, 
	        		PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
	        // The x and y translation are the sample's position on the path.
	        m.getValues(aCoordinates);
	        r.set((int)aCoordinates[Matrix.MTRANS_X] - step, (int)(aCoordinates[Matrix.MTRANS_Y] - step),
	        		(int)aCoordinates[Matrix.MTRANS_X] + step, (int)aCoordinates[Matrix.MTRANS_Y] + step);
	        if (Rect.intersects(rect, r)) {
        		intersect = true;
        		break;
        	}
        }
        return intersect;
    }
    /**
     * Marks each path that meets the rectangle, then acts on the marks. A path is chosen when its
     * bounds meet the rectangle and one of its sampled points does too. An earlier move, rotate or
     * scale selection is cancelled first. If no path is chosen, no action step runs and
     * mStateMachine keeps its value.
     */
    public void rectSelect(
            int left,
            int top,
            int right,
            int bottom,
            int action
            ) {

        if (isLockCanvas()) {
            return;
        }

        // When an earlier move, rotate or scale selection is open, removeInvalidStatus runs and
        // then rectCancelSelect rebuilds the bitmap, dropping its red highlights, and returns to
        // STATE_DRAW.
        if (mStateMachine != STATE_DRAW) {
            mPathInfo.removeInvalidStatus();
            rectCancelSelect();
        }

        boolean bIntersect = false;

        gPenToolsToEdit = new ArrayList<ToolInterface>();

        gRectSelect.set(left, top, right, bottom);

        Rect rect = new Rect(left, top, right, bottom);
        ToolInterface gPenToolInterface = null;
        gPenToolsToEdit.clear();
        
        RectF rectTemp2 = new RectF();
        Path p;
        Rect r2 = new Rect();
        
        for (SerPath serPath : mPathInfo.getSerPaths()) {


			// A path whose tool was never built gets one here, with its geometry from
			// transferPath; createNewPen also makes that tool mCurrentPainter.
			if (serPath.mPenTool == null) {
				serPath.mPenTool = createNewPen(serPath.getPenProp());
				gPenToolInterface = serPath.mPenTool;
				
				p = mPathInfo.transferPath(serPath);
			}
			else {
	            gPenToolInterface = serPath.mPenTool;
	            p = new Path(((Shapable) gPenToolInterface).getPath());
			}
            
      		
            // The cheap bounds test rejects most paths before the sampling in judgePathIntersect.
            p.computeBounds(rectTemp2, true);
            r2.set((int) rectTemp2.left, (int) rectTemp2.top,
            	(int) rectTemp2.right, (int) rectTemp2.bottom);
            
            if (Rect.intersects(rect, r2)) {
            	if (judgePathIntersect(p, rect)) {
	                if (DEBUG) {
	                    Log.i(TAG, "line: " + serPath.getID() + " intersect");
	                }
	
	                // DELETE and SELECT only mark the path; MOVE, ROTATE and STRETCH also outline
	                // the stroke in red on mCanvas and add its tool to gPenToolsToEdit.
	                switch (action) {
	                case RECT_SELECT_ACTION_DELETE: serPath.mStatus = PATH_STATUS.DELETE;
	                	if (null!=mOndeleteCallback) {
	                		mOndeleteCallback.onLineDelete(serPath.getID());
	                		mIdsToBeDeletedArrayList.add(Integer.valueOf(serPath.getID()));
	                	}
	                break;
	                case RECT_SELECT_ACTION_MOVE: serPath.mStatus = PATH_STATUS.MOVE;
	                	highLight(gPenToolInterface);
	                	break;
	                case RECT_SELECT_ACTION_ROTATE: serPath.mStatus = PATH_STATUS.ROTATE;
	                	highLight(gPenToolInterface);
	                	break;
	                case RECT_SELECT_ACTION_STRETCH: serPath.mStatus = PATH_STATUS.SCALE;
	                	highLight(gPenToolInterface);
	                	break;
	                case RECT_SELECT_ACTION_SELECT: serPath.mStatus = PATH_STATUS.SELECT;
	                break; 
	                }
	
	                bIntersect = true;
            	}
            }
            else {
                if (DEBUG) {
                    Log.i(TAG, "line: " + serPath.getID() + " not intersect");
                }
            }
        }

        // The action step runs once, after all paths are marked.
        if (bIntersect) {
            switch (action) {
            case RECT_SELECT_ACTION_DELETE:
                // Rebuilding from the paths drops every DELETE-marked path, because redrawAllPaths
                // skips that status; updateDelete runs only after that redraw.
                clearCanvas();
                redrawAllPaths();
                invalidate();
                mPathInfo.updateDelete();
                
                if (null!=mOndeleteCallback) {
                	mOndeleteCallback.onVastLineDeleteEnd(mIdsToBeDeletedArrayList);
                	mIdsToBeDeletedArrayList.clear();
                }

                break;
            case RECT_SELECT_ACTION_ROTATE:
                // The state set next makes onDraw show the dashed outline; the drag itself starts
                // at the next touch down inside gRectSelect.
                highLightgRectSelect();
                mStateMachine = STATE_ROTATE;
                break;
            case RECT_SELECT_ACTION_MOVE:
                highLightgRectSelect();
                mStateMachine = STATE_MOVE;
                break;
            case RECT_SELECT_ACTION_STRETCH:
                highLightgRectSelect();
                mStateMachine = STATE_SCALE;
                break;
            case RECT_SELECT_ACTION_SELECT:
                // The rebuild still draws SELECT-marked paths, and only then is PathInfo told of
                // the selection.
                clearCanvas();
                redrawAllPaths();
                invalidate();
                mPathInfo.updateSelect();
                break;
            }
        }
    }

    /**
     * Enters move, rotate or scale mode for a rectangle without testing or marking any path, so
     * the drag works on whatever gPenToolsToEdit the last rectSelect left. DELETE does nothing,
     * and no earlier selection is cancelled.
     */
    public void rectSelectBitmap(
            int left,
            int top,
            int right,
            int bottom,
            int action
    ) {

        if (isLockCanvas()) {
            return;
        }

        gRectSelect.set(left, top, right, bottom);
        switch (action) {
            case RECT_SELECT_ACTION_DELETE:
                break;
            case RECT_SELECT_ACTION_MOVE:
                highLightgRectSelect();
                mStateMachine = STATE_MOVE;
                break;
            case RECT_SELECT_ACTION_ROTATE:
                highLightgRectSelect();
                mStateMachine = STATE_ROTATE;
                break;
            case RECT_SELECT_ACTION_STRETCH:
                highLightgRectSelect();
                mStateMachine = STATE_SCALE;
                break;
            case RECT_SELECT_ACTION_SELECT:
                clearCanvas();
                redrawAllPaths();
                invalidate();
                mPathInfo.updateSelect();
                break;
        }
    }

    /**
     * Variant that chooses only paths whose bounds lie fully inside the rectangle. For SELECT with
     * a match it returns the bytes saveBlobSelect builds; every other case returns null, as does a
     * locked canvas. Unlike the other overload it reads each serPath.mPenTool without building
     * one, sends no delete callbacks and does not cancel an earlier selection.
     */
    public byte[] rectSelect(
        int left,
        int top,
        int right,
        int bottom,
        int action,
        boolean withOffset
    ) throws IOException {

        if (isLockCanvas()) {
            return null;
        }

        boolean bIntersect = false;

        gPenToolsToEdit = new ArrayList<ToolInterface>();

        gRectSelect.set(left, top, right, bottom);

        Rect rect = new Rect(left, top, right, bottom);
        ToolInterface gPenToolInterface = null;
        gPenToolsToEdit.clear();
        
        RectF rectTemp2 = new RectF();
        Path p;
        for (SerPath serPath : mPathInfo.getSerPaths()) {

            {
            gPenToolInterface = serPath.mPenTool;

            p = new Path(((Shapable) gPenToolInterface).getPath());
            // The bounds are truncated to int and tested with Rect.contains, which excludes the
            // right and bottom edges: with a rectangle from 0 to 100, bounds ending at x = 100 are
            // not inside.
            p.computeBounds(rectTemp2, true);
            // only paths lying completely inside the rectangle are selected
            if (rect.contains((int) rectTemp2.left, (int) rectTemp2.top) 
        		&& rect.contains((int) rectTemp2.right, (int) rectTemp2.bottom)) {
                

                switch (action) {
                case RECT_SELECT_ACTION_DELETE: serPath.mStatus = PATH_STATUS.DELETE;
                break;
                case RECT_SELECT_ACTION_MOVE: serPath.mStatus = PATH_STATUS.MOVE;
                	highLight(gPenToolInterface);
                	break;
                case RECT_SELECT_ACTION_ROTATE: serPath.mStatus = PATH_STATUS.ROTATE;
                	highLight(gPenToolInterface);
                	break;
                case RECT_SELECT_ACTION_STRETCH: serPath.mStatus = PATH_STATUS.SCALE;
                	highLight(gPenToolInterface);
                	break;
                case RECT_SELECT_ACTION_SELECT: serPath.mStatus = PATH_STATUS.SELECT;
                break; 
                }

                bIntersect = true;
            }}
        }

        if (bIntersect) {
            switch (action) {
            case RECT_SELECT_ACTION_DELETE:
                clearCanvas();
                redrawAllPaths();
                invalidate();
                mPathInfo.updateDelete();
                break;
            case RECT_SELECT_ACTION_ROTATE:
                highLightgRectSelect();
                mStateMachine = STATE_ROTATE;
                break;
            case RECT_SELECT_ACTION_MOVE:
                highLightgRectSelect();
                mStateMachine = STATE_MOVE;
                break;
            case RECT_SELECT_ACTION_STRETCH:
                highLightgRectSelect();
                mStateMachine = STATE_SCALE;
                break;
            case RECT_SELECT_ACTION_SELECT:
                // With withOffset, the rectangle's top-left corner goes to saveBlobSelect;
                // otherwise 0, 0 does.
                float pathx = 0;
                float pathy = 0;
                if(withOffset) {
                    pathx = left;
                    pathy = top;
                } else {
                    pathx = 0;
                    pathy = 0;
                }
                // The bytes are taken before the rebuild and before updateSelect.
                byte[] gcutbuff = mPathInfo.saveBlobSelect(pathx, pathy); 

                clearCanvas();
                redrawAllPaths();
                invalidate();
                mPathInfo.updateSelect();
		
                return gcutbuff;
            }
        }
        return null;
    }

    /**
     * Only schedules a redraw; with the new state that the caller sets, onDraw then outlines
     * gRectSelect through drawSelectLayer.
     */
    private void highLightgRectSelect() {
        invalidate();

    }

    /**
     * Ends any selection: rebuilds the bitmap from the paths so red highlights vanish, and returns
     * to drawing.
     */
    public void rectCancelSelect() {
        bInRectSelect = false;
        clearCanvas();
        redrawAllPaths();
        invalidate();
        mStateMachine = STATE_DRAW;
    }

    /**
     * Ends a selection without rebuilding mBitmap, so whatever the layer or the highlights left on
     * it stays; statemachineTouchUp and a touch down outside the rectangle use it.
     */
    public void rectCancelSelectBitmap() {
        bInRectSelect = false;
        invalidate();
        mStateMachine = STATE_DRAW;
    }

    /**
     * Same as rectCancelSelect, but calls removeInvalidStatus first, so the rebuild draws the
     * paths with the statuses that call leaves.
     */
    protected void rectCancelSelectAndRemoveInvalidStatus() {
        mPathInfo.removeInvalidStatus();
        bInRectSelect = false;
        clearCanvas();
        redrawAllPaths();
        invalidate();
        mStateMachine = STATE_DRAW;
    }

    /**
     * The coordinates are truncated, and Rect.contains excludes the right and bottom edges, so x
     * equal to right counts as outside.
     */
    private boolean inRectSelect(float x, float y) {
        return gRectSelect.contains((int) x, (int) y);
    }

    /**
     * Euclidean distance; (0, 0) to (3, 4) gives 5.
     */
    private static Double getLenWithPoints(double x1, double y1, double x2,
            double y2) {
        return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
    }

    // distance from point c to the segment a-b
    private static Double getLength(double ax, double ay, double bx, double by,
            double cx, double cy) {
        Double length = 0.0;
        double len_a = getLenWithPoints(bx, by, cx, cy);
        double len_b = getLenWithPoints(ax, ay, cx, cy);
        double len_c = getLenWithPoints(ax, ay, bx, by);

        // len_a is |bc|, len_b is |ac| and len_c is |ab|. If len_b² ≥ len_c² + len_a², the angle
        // at b is right or obtuse, so b is the nearest point of the segment and the distance is
        // len_a; the next case does the same for a. A zero-length segment (a = b) lands in the
        // first such case and returns |bc|. The first test only catches a point exactly on the
        // segment.
        if ((len_b + len_a) == len_c) {
            length = 0.0;
        }
        else if ((len_b * len_b) >= (len_c * len_c + len_a * len_a)) {
            length = len_a;
        }
        else if ((len_a * len_a) >= (len_c * len_c + len_b * len_b)) {
            length = len_b;
        }
        else {
            // triangle height over side c, via Heron's formula
            double p = (len_a + len_b + len_c) / 2;
            double s = Math.sqrt((p - len_a) * p * (p - len_b) * (p - len_c));
            // For a = (0, 0), b = (4, 0), c = (2, 3): len_a = len_b ≈ 3.606, len_c = 4, p ≈ 5.606,
            // s = 6, height = 2 × 6 / 4 = 3.
            length = 2 * s / len_c;
        }

        return length;
    }

    /**
     * True when two circles overlap or touch, that is, when the distance between centres is at
     * most the sum of the radii. deletePaths passes the circle around the erase segment's midpoint
     * and a circle around one path sample.
     */
    private boolean lineIntersectCircle(
            PointF line_s,
            double radius_s,
            PointF center,
            double radiusCenter
    ) {
        return (getLenWithPoints(line_s.x, line_s.y, center.x, center.y) <= radius_s
                + radiusCenter) ? true : false;
    }

    /**
     * Returns the bounds of all paths together, padded by up to 10 px. One padding value serves
     * all four sides and shrinks so that no side crosses the view edge. A union with left = 4 gives
     * a padding of 4. With no paths the result is an empty rectangle at the origin. The paths are
     * joined before measuring, so a level or upright stroke, with no height or width, counts too.
     */
    public RectF getPathsValidRect(){ 
        RectF result = new RectF();
        Path allPaths = new Path();
        for (SerPath serPath : mPathInfo.getSerPaths()) {
            // Reads each path's mPenTool, so every path must already have a tool.
            allPaths.addPath(((Shapable) serPath.mPenTool).getPath());
        }
        allPaths.computeBounds(result, true);
        float bias = 10;
        bias = (result.left - bias) >= 0 ? bias : result.left;
        bias = (result.top - bias) >= 0 ? bias : result.top;
        // A path past an edge makes the padding negative: right = width + 3 gives -3, which pulls
        // right back to the edge but also moves the other three sides 3 px inwards.
        bias = (getWidth() - result.right - bias) >= 0 ? bias : getWidth() - result.right;
        bias = (getHeight() - result.bottom - bias) >= 0 ? bias : getHeight() - result.bottom;

        result.left = result.left - bias;
        result.top = result.top - bias;
        result.right = result.right + bias;
        result.bottom = result.bottom + bias;
        
        return result;
    }

    /**
     * Erases whole strokes hit by the eraser's segment from mEraserStartPoint to (x, y), looking
     * only at NOMAL and ADD paths. A path is hit when one of its sampled points lies within
     * rect_radius of the segment and inside the midpoint circle. A hit path is marked DELETE,
     * cleared from mCanvas at once and reported; the bitmap is rebuilt only at touch up. Returns
     * whether any path was hit.
     */
    private boolean deletePaths(float x, float y) {
        boolean deleted = false;
        for (SerPath serPath : mPathInfo.getSerPaths()) { 

        	if (serPath.mStatus != PATH_STATUS.NOMAL 
        		&& serPath.mStatus != PATH_STATUS.ADD) {
        		continue;
        	}
        	
            // The hit radius is half the eraser plus half the stroke, each at least 1, in whole
            // pixels: eraser 25 and pen 5 give 12 + 2 = 14.
            long rect_radius = Math.max(1, mEraserSize / 2);
            rect_radius += (int) (Math.max(1, serPath.getPenSize() / 2));
            RectF rtemp1 = new RectF();
            float x1,y1,x2,y2;
            ToolInterface tool = serPath.mPenTool;
            Path path = ((Shapable) tool).getPath();
            path.computeBounds(rtemp1, true);
            float pathSize = serPath.getPenSize();
            // The path bounds grow by a full pen size and the eraser box by half the eraser size,
            // so the coarse test leans towards passing.
            rtemp1.set(rtemp1.left - pathSize,
                    rtemp1.top - pathSize, 
                    rtemp1.right + pathSize,
                    rtemp1.bottom + pathSize);
            
            if (mEraserStartPoint.x > x) {
                x1 = x;
                x2 = mEraserStartPoint.x;
            }
            else {
                x2 = x;
                x1 = mEraserStartPoint.x;
            }
            if (mEraserStartPoint.y > y) {
                y1 = y;
                y2 = mEraserStartPoint.y;
            }
            else {
                y2 = y;
                y1 = mEraserStartPoint.y;
            }
            RectF rectEraser = new RectF(x1 - mEraserSize / 2, y1 - mEraserSize / 2, x2 + mEraserSize / 2, y2
                    + mEraserSize / 2);
            
            // RectF.intersect both tests and overwrites rectEraser, which is harmless because
            // rectEraser is rebuilt for each path.
            boolean intersectResult = rectEraser.intersect(rtemp1);
            if (intersectResult) {
                if (DEBUG) {
                    Log.i(TAG, "is intersect");
                }
                PathMeasure measure = new PathMeasure(path, false);
                float aCoordinates[] = new float[2];
                float DISTANCE = 2 * rect_radius;
                // Samples every 2 × rect_radius along the path, 28 px in the example above.
                int d = (int) Math.ceil(measure.getLength() / DISTANCE);
                for (int i = 0; i < d; i++) {
                    measure.getPosTan(i * DISTANCE, aCoordinates, null);
                    PointF center = new PointF((mEraserStartPoint.x + x) / 2, (mEraserStartPoint.y + y) / 2);
                    PointF targePoint = new PointF(aCoordinates[0], aCoordinates[1]);
                    if (lineIntersectCircle(center, getLenWithPoints(mEraserStartPoint.x, mEraserStartPoint.y, x, y)
                            / 2, targePoint,
                            rect_radius)
                            && rect_radius >= getLength(mEraserStartPoint.x, mEraserStartPoint.y, x, y,
                                    aCoordinates[0], aCoordinates[1])) {
                        serPath.mStatus = PATH_STATUS.DELETE;
                        Paint oldpaint = ((Shapable) tool).getPaint();
                        // The copy leaves the tool's own paint unchanged. The CLEAR pass can also
                        // remove pixels of other strokes beneath this one; the rebuild at touch up
                        // restores them.
                        Paint newpaint = new Paint(oldpaint);

                        newpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        newpaint.setStrokeWidth(serPath.getPenSize() + ERASER_SIZE_PLUS);
                        mCanvas.drawPath(path, newpaint);
                        invalidate();
                        if (mOndeleteCallback != null) {
                            mOndeleteCallback.onLineDelete(serPath.getID());
                            mIdsToBeDeletedArrayList.add(Integer.valueOf(serPath.getID()));
                        }
                        deleted = true;
                        // One hit is enough for the path, so sampling it stops.
                        break;
                    }
                }

            }
        }
        

        return deleted;
    }

    /**
     * Turns one sample into stroke drawing for stylus, finger, mouse and externally fed events. A
     * down builds a new tool from mCurPenProp and opens a path in PathInfo; a move feeds the tool
     * and records points; an up commits the tool onto mCanvas, pushes the stack and closes the
     * path. The callbacks read getCurPath after lineStart, so that order must hold.
     */
    private void touchEventStylus(MotionEvent event, int action, float x, float y, float pressure, long eventTime) {
        // smooth the incoming pressure with the previous sample
        if (isPressureOptimize()) {
            // This runs before the switch, so on a down its result is overwritten by PRESSURE_MIN.
            pressure = pressure * (1 - PRESSURE_FILTER_WEIGHT) + mLastPressure * PRESSURE_FILTER_WEIGHT;
            mLastPressure = pressure;
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            isTouchUp = false;

            // The new tool carries a clone of the current pen properties, so setter calls during
            // the stroke don't change it.
            createNewPen(mCurPenProp);

            // Every stroke starts at minimum pressure, whatever the device reports.
            mLastPressure = pressure = PRESSURE_MIN;
            mCurrentPainter.touchDown(mCanvas, x, y, pressure);

            int borderTemp = mInvalidateExtraBorder;
            mInvalidRect.set((int) x - borderTemp, (int) y - borderTemp, (int) x + borderTemp, (int) y + borderTemp);

            // mX, mY and the curve end restart at the down point, so calRefreshRect measures from
            // here.
            mX = x;
            mY = y;
            mCurveEndX = x;
            mCurveEndY = y;
            mPrevPoint = new PointF(x, y);

            invalidate();
            // lineStart must precede the callback below, which reads the new path's ID; clearRedo
            // is called on every new stroke.
            mPathInfo.lineStart(new SerPoint(x, y, pressure), mCurPenProp);
            mPathInfo.clearRedo();

            if (mOntouchCallback != null) {
                mOntouchCallback.onTouchDown(mPathInfo.getCurPath().getID(), x, y, pressure);
            }
        }
            break;
        case MotionEvent.ACTION_MOVE:
            

            if (!isTouchUp) {
                // Eraser and emboss tools are fed at full pressure and drawn onto mCanvas on every
                // move, and the position is kept for onDraw's eraser circle.
                if (mCurPenProp.getType() == PEN_TYPE.ERASER
                		|| mCurPenProp.getType() == PEN_TYPE.EMBOSS) {
                    mCurrentPainter.touchMove(mCanvas, x, y, 1.0f);
                    mCurrentPainter.draw(mCanvas);

                    mEraserX = x;
                    mEraserY = y;
                }
                if (mCurPenProp.getShape() == PEN_SHAPE.CURV
                        && mCurPenProp.getType() != PEN_TYPE.ERASER) {
                    Rect refreshRect = null;

                    // thin the stroke as the pen moves faster
                    if (isSpeedOptimize()) {
                        // On the first move of a stroke the interval is measured from the
                        // gesture's down time.
                        if (-1 == mPreTime) {
                            intervalTime = eventTime - event.getDownTime();
                        }
                        else {
                            intervalTime = eventTime - mPreTime;
                        }

                        LogUtil.dev(TAG, "intervalTime = " + intervalTime);
                        mPreTime = eventTime;

                        float velocity_origin = velocityFrom(mPrevPoint, new PointF(x, y));
                        LogUtil.dev(TAG, "velocity original = " + velocity_origin);

                        mPrevPoint = new PointF(x, y);

                        // Velocity is in pixels per millisecond; a zero interval gives infinity,
                        // or NaN with zero distance, and either is replaced by PRESSURE_MIN.
                        float velocity = velocity_origin / intervalTime;

                        if (Float.isInfinite(velocity) || Float.isNaN(velocity)) {
                            velocity = PRESSURE_MIN;
                        }

                        velocity = velocity * VELOCITY_FILTER_WEIGHT + mPrevVelocity
                                * (1f - VELOCITY_FILTER_WEIGHT);

                        LogUtil.dev(TAG, "velocity = " + velocity);
                        LogUtil.dev(TAG, "velocity pressure before = " + pressure);

                        // Example: 10 px in 5 ms gives 2; filtered against the start value 50 that
                        // becomes 0.6 × 2 + 0.4 × 50 = 21.2; with pen size 5 and pressure 0.8 the
                        // result is 0.8 / (21.2 + 0.0625 + 1) ≈ 0.036. Faster moves give lower
                        // pressure.
                        pressure = pressure
                                / (velocity + getPenSize() / PENSIZE_FACTOR + 1);

                        pressure = Math.max(pressure, PRESSURE_MIN);

                        LogUtil.dev(TAG, "velocity pressure after = " + pressure);

                        mPrevVelocity = velocity;
                    }

                    // calRefreshRect feeds the tool and returns the area to redraw.
                    refreshRect = calRefreshRect(x, y, pressure);
                    mLastPressure = pressure;

                    // A move under the touch tolerance returns here, so that sample reaches
                    // neither the touch callback nor PathInfo.
                    if (refreshRect == null) {
                        return;
                    }
                    invalidate(refreshRect);
                }
                else {
                    // Non-curve shapes get every sample and a full-view redraw.
                    mCurrentPainter.touchMove(mCanvas, x, y, pressure);
                    invalidate();
                }
                if (mOntouchCallback != null) {
                    mOntouchCallback.onTouchMove(mPathInfo.getCurPath().getID(), x, y, pressure);
                }
                mPathInfo.lineMove(new SerPoint(x, y, pressure));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!isTouchUp) {
                // The up sample has pressure 0, and draw puts the finished stroke onto mCanvas.
                mCurrentPainter.touchUp(mCanvas, x, y, 0f);
                mCurrentPainter.draw(mCanvas);

                // pushStack runs before lineEnd, which also receives the tool that drew the
                // stroke.
                mPathInfo.pushStack();
                mPathInfo.lineEnd(new SerPoint(x, y, 0), mCurrentPainter);

                if (mOntouchCallback != null) {
                    mOntouchCallback.onTouchUp(mPathInfo.getCurPath().getID(), x, y, 0f);
                }
                invalidate();

                isTouchUp = true;
                touchUpResetVar();
            }
            // Set again so that an up without a matching down still leaves the flag true.
            isTouchUp = true;
            break;
        default:
            break;
        }

    }

    /**
     * Clears the pressure and velocity filters so the next stroke does not inherit this one's
     * values.
     */
    private void touchUpResetVar() {
        mLastPressure = 0;
        mPreTime = -1;
        mPrevVelocity = DEFAULT_PRV_VELOCITY;
    }

    /**
     * Stroke eraser. A down sets the start point, and each move erases along the segment from the
     * last point and then advances it. An up rebuilds the bitmap without the deleted paths, calls
     * updateDelete and sends the batch of IDs, but only if something was hit.
     */
    private void touchEventEraser(int action, float x, float y) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mEraserStartPoint.set(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            if (deletePaths(x, y)) {
                bHasErased = true;
            }
            mEraserStartPoint.set(x, y);
            break;
        case MotionEvent.ACTION_UP:
            if (bHasErased) {
                clearCanvas();
                redrawAllPaths();
                invalidate();
                bHasErased = false;
                mPathInfo.updateDelete();

                if (null!=mOndeleteCallback) {
                	mOndeleteCallback.onVastLineDeleteEnd(mIdsToBeDeletedArrayList);
                	mIdsToBeDeletedArrayList.clear();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Straight-line distance between two samples in pixels; touchEventStylus divides it by the
     * interval to get a velocity.
     */
    private float velocityFrom(PointF a, PointF b) {
        return (float) Math.sqrt((b.y - a.y) * (b.y - a.y) + (b.x - a.x) * (b.x - a.x));
    }

    /**
     * Filters and routes every touch event. The pointer used is the last one whose tool type is
     * stylus, eraser, finger or mouse; with none, the tool type stays 0. Events from a tool the
     * pen mode excludes are consumed after removeInvalidStatus. An eraser tool in finger mode, and
     * any event on a locked canvas, return false, so the framework can pass them on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int motionEventPointerCount = event.getPointerCount();
        // ACTION_POINTER_UP and ACTION_CANCEL become ACTION_UP, so a second pointer going up or a
        // cancelled gesture ends the stroke. ACTION_POINTER_DOWN matches no case below, so a
        // second pointer going down starts no stroke while one is open.
        int motionEventAction = event.getActionMasked();
        if (MotionEvent.ACTION_POINTER_UP == motionEventAction
                || MotionEvent.ACTION_CANCEL == motionEventAction) {
            motionEventAction = MotionEvent.ACTION_UP;
        }
        int motionEventPointerIndex = 0;
        int motionEventToolType = 0;

        for (int i = 0; i < motionEventPointerCount; ++i) {
            final int toolType_i = event.getToolType(i);
            if (MotionEvent.TOOL_TYPE_STYLUS == toolType_i || MotionEvent.TOOL_TYPE_ERASER == toolType_i
            		|| MotionEvent.TOOL_TYPE_FINGER == toolType_i || MotionEvent.TOOL_TYPE_MOUSE == toolType_i) {
                motionEventPointerIndex = i;
                motionEventToolType = toolType_i;
            }
        }

        int penMode = getPenMode();

        // Lets through an eraser tool, a known tool type equal to the pen mode, or any known type
        // when the mode is ALL.
        if(!(MotionEvent.TOOL_TYPE_ERASER == motionEventToolType) 
        		&& !((penMode == motionEventToolType || penMode == PEN_MODE.ALL) && motionEventToolType!=0)){            
            if (DEBUG) {
                Log.i(TAG, "transfer event to lower view, invalid motionEventToolType = " 
                        + motionEventToolType);
            }

            mPathInfo.removeInvalidStatus();
            return true;
        }

        if (MotionEvent.TOOL_TYPE_ERASER == motionEventToolType && PEN_MODE.FINGER == penMode) {
            if (DEBUG) {
                Log.i(TAG, "transfer event to lower view, invalid motionEventToolType = " 
                        + motionEventToolType);
            }

            mPathInfo.removeInvalidStatus();
            return false;
        }

        if (isLockCanvas()) {
            if (DEBUG) {
            	Log.i(TAG, "consume motion event, invalid mStateMachine = " + mStateMachine);
            }
            return false;
        }        
        
	    switch (mStateMachine) {
	
		case STATE_MOVE:
		case STATE_ROTATE:
		case STATE_SCALE: {
			float x = event.getX();
			float y = event.getY();
			switch (motionEventAction) {
			case MotionEvent.ACTION_DOWN:
				statemachineTouchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				statemachineTouchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				statemachineTouchUp(x, y);
				break;
			default:
				break;
			}
		}
			break;
        case STATE_DRAW:{
            // tool types are tested as bit masks, so a mouse takes the stylus branch
            if((motionEventToolType & MotionEvent.TOOL_TYPE_STYLUS) != 0) {
                if(!getEraserMode()) {
                    // Historical samples are read for pointer index 0, while the current sample
                    // below uses the chosen pointer index.
                    final int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; ++i) {
                        final float history_x = event.getHistoricalX(i);
                        final float history_y = event.getHistoricalY(i);
                        final float history_pressure = event.getHistoricalPressure(i);
                        final long history_eventTime = event.getHistoricalEventTime(i);

                        touchEventStylus(event, motionEventAction, history_x, history_y,
                                history_pressure, history_eventTime);
                    }
                    // Every event feeds its current sample, a move after its batched historical
                    // samples.
                    final float x = event.getX(motionEventPointerIndex);
                    final float y = event.getY(motionEventPointerIndex);
                    final float pressure = event.getPressure(motionEventPointerIndex);
                    final long eventTime = event.getEventTime();

                    touchEventStylus(event, motionEventAction, x, y, pressure, eventTime);
                }else {
                    final float x = event.getX();
                    final float y = event.getY();
                    touchEventEraser(motionEventAction, x, y);
                }
            }else if((motionEventToolType & MotionEvent.TOOL_TYPE_FINGER) != 0) {
                // Every finger sample uses the fixed 0.8 pressure, and both historical and current
                // positions come from pointer 0.
                final float defaultFingerPressure = DEFAULT_FINGER_PRESSURE;
                if(!getEraserMode()) {
                        final int historySize = event.getHistorySize();
                        for (int i = 0; i < historySize; ++i) {
                            final float history_x = event.getHistoricalX(i);
                            final float history_y = event.getHistoricalY(i);
                            final float history_pressure = defaultFingerPressure;
                            final long history_eventTime = event.getHistoricalEventTime(i);

                            touchEventStylus(event, motionEventAction, history_x, history_y,
                                    history_pressure, history_eventTime);
                        }
                        final float x = event.getX();
                        final float y = event.getY();
                        final float pressure = defaultFingerPressure;
                        final long eventTime = event.getEventTime();

                        touchEventStylus(event, motionEventAction, x, y, pressure, eventTime);
                }else {
                    final float x = event.getX();
                    final float y = event.getY();
                    touchEventEraser(motionEventAction, x, y);
                }
            }else if ((motionEventToolType & MotionEvent.TOOL_TYPE_MOUSE) != 0) {
                if(!getEraserMode()) {
                    final float x = event.getX();
                    final float y = event.getY();
                    final float pressure = 1.0f;
                    final long eventTime = event.getEventTime();

                    touchEventStylus(event, motionEventAction, x, y, pressure, eventTime);
                }else {
                    final float x = event.getX();
                    final float y = event.getY();
                    touchEventEraser(motionEventAction, x, y);
                }
            }else if(MotionEvent.TOOL_TYPE_ERASER==motionEventToolType) {
                // An eraser tool erases even when eraser mode is off.
                final float x = event.getX();
                final float y = event.getY();
                touchEventEraser(motionEventAction, x, y);
            }

        } break;

        }

        // Every event that reaches the state switch is consumed, whatever the state.
        return true;
    }

    /**
     * Feeds an event straight to touchEventStylus, skipping onTouchEvent's tool filter, lock check
     * and state machine. It uses getAction, which for a pointer action carries the pointer index
     * bits, so such values match no case. The event time passed is 0.
     */
    private void dealData(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        final float pressure = event.getPressure();
        final long eventTime = 0;
        touchEventStylus(event, action, x, y, pressure, eventTime);
    }

    /**
     * Public entry for events that don't arrive through onTouchEvent; dealData draws them like
     * stylus samples.
     */
    public void onBluetoothDeviceDataReceived(
            MotionEvent event
            ) {
        dealData(event);
    }

    /**
     * Ends a drag. If one was started, the layer gets the up point, PathInfo pushes the stack and
     * then applies the move, rotation or scale read from the layer, and the layer is dropped and
     * the state returns to drawing without rebuilding mBitmap. The select callback gets every up
     * in these states, whether a drag started or not.
     */
    private void statemachineTouchUp(float x, float y) {
        if (bInRectSelect) {
            mViewLayer.onTouchUp(x, y);
            mPathInfo.pushStack();

            switch (mStateMachine) {
            case STATE_MOVE:
                mPathInfo.updateMove(
                        mViewLayer.getStartPoint().x,
                        mViewLayer.getStartPoint().y
                        );


                break;
            case STATE_ROTATE:

                // The RotateViewLayer cast holds because statemachineTouchDown built that class
                // for this state.
                mPathInfo
                        .updateRotate(
                                mViewLayer.getCenterPoint().x,
                                mViewLayer.getCenterPoint().y,
                                ((RotateViewLayer) mViewLayer).getRotateAngle()
                                );
                break;
            case STATE_SCALE:
                mPathInfo.updateScale(
                        mViewLayer.getCenterPoint().x,
                        mViewLayer.getCenterPoint().y,
                        ((ScaleViewLayer) mViewLayer).getScaleX(),
                        ((ScaleViewLayer) mViewLayer).getScaleY()
                        );
                break;
            default:
                break;
            }

            if (mViewLayer != null) {
                mViewLayer = null;
            }
            rectCancelSelectBitmap();
        }

        if (mOnSelectCallback != null) {
            mOnSelectCallback.onTouchUp(x, y);
        }
    }

    /**
     * A move without a started drag is handled as a touch down: inside the rectangle it starts the
     * drag, outside it ends selection mode.
     */
    private void statemachineTouchMove(float x, float y) {
        if (bInRectSelect) {
        	mViewLayer.onTouchMove(x, y);
            invalidate();
        } else {
            statemachineTouchDown(x, y);
        }
    }

    /**
     * Starts a drag when (x, y) lies in gRectSelect, building a layer for the current state over
     * the rectangle at no less than 10 × 10, so a 4 px wide selection gets width 10. Only the move
     * layer is given mBitmap and mCanvas. A touch outside ends selection mode through
     * rectCancelSelectBitmap, so the next gesture draws.
     */
    private void statemachineTouchDown(float x, float y) {
        if (inRectSelect(x, y)) {
            bInRectSelect = true;

            int gRectSelectWidth = Math.max((gRectSelect.right - gRectSelect.left), 10);
            int gRectSelectHeight = Math.max((gRectSelect.bottom - gRectSelect.top), 10);            
            switch (mStateMachine) {
            case STATE_MOVE:
                
                mViewLayer = new MoveViewLayer(
                        gRectSelect.left, 
                        gRectSelect.top,
                        gRectSelectWidth,
                        gRectSelectHeight,
                        mBitmapWidth, 
                        mBitmapHeight
                        );

                mViewLayer.setBitmapSrc(mBitmap);
                mViewLayer.setCanvasSrc(mCanvas);
                break;
            case STATE_ROTATE:
                mViewLayer = new RotateViewLayer(
                        gRectSelect.left,
                        gRectSelect.top,
                        gRectSelectWidth,
                        gRectSelectHeight,
                        mBitmapWidth, 
                        mBitmapHeight);
                break;
            case STATE_SCALE:
                mViewLayer = new ScaleViewLayer(
                        gRectSelect.left, 
                        gRectSelect.top,
                        gRectSelectWidth,
                        gRectSelectHeight,
                        mBitmapWidth, 
                        mBitmapHeight
                        );
                break;
            default:
                break;
            }

            // The layer works on the tools highlighted by the last rectSelect, with zero offsets.
            mViewLayer.setPenTools(gPenToolsToEdit, 0, 0
                    );
            mViewLayer.onTouchDown(x, y);
        }
        else {
            rectCancelSelectBitmap();
        }
    }

    /**
     * Set when a stroke-eraser move hits a path; the next touch up rebuilds the bitmap only if it
     * is set.
     */
    private boolean bHasErased = false;

    /**
     * Last sample position seen by calRefreshRect, reset at each stylus down.
     */
    private float mX, mY;

    /**
     * Midpoint between the last two accepted samples; calRefreshRect uses its distance from mX, mY
     * to size the next redraw area.
     */
    private float mCurveEndX;

    private float mCurveEndY;

    /**
     * Feeds the tool once the move from mX, mY reaches 3 px on either axis, and returns the area
     * to redraw, or null for a smaller move. The area joins squares of half side radius around the
     * old curve end, the old point and the new midpoint, with radius = border + 2 × max(old curve
     * span, 10). Example: border 6, mX = curve end = 100, new x = 110, y unchanged: radius 26,
     * midpoint 105, x from 74 to 131.
     */
    private Rect calRefreshRect(float x, float y, float pressure) {
        float fx = x;
        float fy = y;
        int mCacheX = (int) mX;
        int mCacheY = (int) mY;
        float dx = Math.abs(fx - mX);
        float dy = Math.abs(fy - mY);
        if (dx >= DEFAULT.TOUCH_TOLERANCE_DEFAULT || dy >= DEFAULT.TOUCH_TOLERANCE_DEFAULT) {
            Rect refreshRect = mInvalidRect;
            int max = (int) Math.max(Math.abs(mCurveEndX - mX), Math.abs(mCurveEndY - mY));
            float mCacheCurveEndX = mCurveEndX;
            float mCacheCurveEndY = mCurveEndY;
            int radius = mInvalidateExtraBorder + Math.max(max, 10) * 2;
            refreshRect.set((int) mCacheCurveEndX - radius, (int) mCacheCurveEndY - radius, (int) mCacheCurveEndX
                    + radius, (int) mCacheCurveEndY + radius);

            mX = (fx + mX) / 2;
            mY = (fy + mY) / 2;

            mCurveEndX = mX;
            mCurveEndY = mY;

            // The tool gets the raw point; the midpoint only sizes the invalidation.
            mCurrentPainter.touchMove(mCanvas, x, y, pressure);

            int mCacheRadius = radius;
            refreshRect.union(mCacheX - mCacheRadius, mCacheY - mCacheRadius, mCacheX + mCacheRadius, mCacheY
                    + mCacheRadius);
            refreshRect.union((int) mCurveEndX - mCacheRadius, (int) mCurveEndY - mCacheRadius, (int) mCurveEndX
                    + mCacheRadius, (int) mCurveEndY + mCacheRadius);

            mX = fx;
            mY = fy;
            return refreshRect;
        }
        return null;
    }

    /**
     * A zero width or height is ignored. Replaces mBitmap and mCanvas with a blank bitmap, calls
     * pushStack and marks the surface created. Existing paths are not drawn here, and every call,
     * including each one made through clearCanvas, also calls pushStack.
     */
    public void createCanvasBitmap(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }

        recycleCanvasBitmap();
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
        mPathInfo.pushStack();
        mSurfaceCreated = true;
    }

    /**
     * Builds the blank target for firstDrawRedrawAllPaths; a zero size is ignored.
     */
    protected void createFirstDrawBitmap(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }

        recycleFirstDrawBitmap();
        mFirstDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mFirstDrawCanvas = new Canvas();
        mFirstDrawCanvas.setBitmap(mFirstDrawBitmap);

    }
    
    /**
     * In move, rotate or scale state an active layer draws itself; before the drag starts, only
     * the dashed outline of gRectSelect is shown.
     */
    private void drawSelectLayer(Canvas canvas) {
    	
        switch (mStateMachine) {
        case STATE_MOVE:
        case STATE_ROTATE:
        case STATE_SCALE: 
            if(mViewLayer != null) {
            	mViewLayer.onDrawLayer(canvas);
            }
            else {
            	canvas.drawRect(gRectSelect, mSelectPaint);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Draws mBitmap, then the selection overlay, then the live preview during a stroke. An eraser
     * pen shows a circle of diameter size + 5 at its last position. Emboss and PressurePen tools
     * get no preview here, so only what they have put on mBitmap shows. Other tools draw their
     * unfinished stroke straight onto the screen canvas.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
        
        drawSelectLayer(canvas);
        
        if (!isTouchUp) {

            if (mCurPenProp.getType() == PEN_TYPE.ERASER || mCurPenProp.getType() == PEN_TYPE.EMBOSS
                    || mCurrentPainter instanceof PressurePen) {
                if (mCurPenProp.getType() == PEN_TYPE.ERASER) {
                    canvas.drawCircle(mEraserX, mEraserY, (mCurPenProp.getSize() + 5) / 2, mEraserPaint);
                }
            }
            else {
                mCurrentPainter.draw(canvas);
            }
        }
    }

    /**
     * When the pressure-pen flag is set, maps plain pen, mark, pencil and brush to their pressure
     * counterparts; any other type, or any type while the flag is off, comes back unchanged.
     */
    private int transferPressuren(int currentPainterType) {
        if (isPressurePen()) {
            switch (currentPainterType) {
            case PEN_TYPE.PLAIN_PEN:
                currentPainterType = PEN_TYPE.PRESSURE_PEN;
                break;
            case PEN_TYPE.MARK:
                currentPainterType = PEN_TYPE.PRESSURE_PEN_MARK;
                break;
            case PEN_TYPE.PENCIL:
                currentPainterType = PEN_TYPE.PRESSURE_PENCIL;
                break;
            case PEN_TYPE.BRUSH:
                currentPainterType = PEN_TYPE.PRESSURE_PEN_INK;
                break;
            default:
                break;
            }
        }
        return (currentPainterType);
    }

    /**
     * Builds a tool for the given properties, makes it mCurrentPainter and returns it. The tool
     * gets a clone of the properties, so later changes to penProp don't reach it; if cloning
     * fails, a default PenProp is used instead. Unknown types fall back to a plain pen, and
     * setShape gives the tool its shape.
     */
    protected ToolInterface createNewPen(PenProp penProp) {

        PenProp penPropCopy;
        try {
            penPropCopy = (PenProp) penProp.clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
            penPropCopy = new PenProp();
        }

        int type = penPropCopy.getType();
        PenAbstract pen = null;
        switch (type) {
        case PEN_TYPE.PLAIN_PEN:
            pen = new PlainPen(penPropCopy);
            break;
        case PEN_TYPE.ERASER:
            pen = new Eraser(penPropCopy);
            break;
        case PEN_TYPE.BLUR:
            pen = new BlurPen(penPropCopy);
            break;
        case PEN_TYPE.EMBOSS:
            pen = new EmbossPen(penPropCopy);
            break;
        case PEN_TYPE.BRUSH:
            pen = new BrushPen(penPropCopy);
            break;
        case PEN_TYPE.PENCIL:
            pen = new Pencil(penPropCopy);
            break;
        case PEN_TYPE.MARK:
            pen = new MarkPen(penPropCopy);
            break;
        case PEN_TYPE.PRESSURE_PEN:
            pen = new PressurePen(mContext, penPropCopy);
            break;
        case PEN_TYPE.PRESSURE_PENCIL:
            pen = new PressurePencil(mContext, penPropCopy);
            break;
        case PEN_TYPE.PRESSURE_PEN_BUBBLE:
            pen = new PressurePenBubble(mContext, penPropCopy);
            break;
        case PEN_TYPE.PRESSURE_PEN_MARK:
            pen = new PressurePenMark(mContext, penPropCopy);
            break;
        case PEN_TYPE.PRESSURE_PEN_INK:
            pen = new PressurePenInk(mContext, penPropCopy);
            break;
        default:
            Log.i(TAG, "unknown pen type!");
            pen = new PlainPen(penPropCopy);
            break;
        }
        
        // shapes other than free curves are always drawn with a plain pen
        if (penPropCopy.getShape() != PEN_SHAPE.CURV) {
            pen = new PlainPen(penPropCopy);
        }
        
        mCurrentPainter = pen;
        // setShape returns the same object it receives, so mCurrentPainter and the returned pen
        // stay identical.
        mCurrentPainter = setShape(pen, penPropCopy.getShape());
        return pen;
    }

    /**
     * Gives a Shapable tool its shape object, using Curv plus a log line for an unknown shape; a
     * tool that isn't Shapable is returned unchanged.
     */
    private ToolInterface setShape(ToolInterface toolInter, int shape) {

        if (toolInter instanceof Shapable) {
            ShapeAbstract penShape = null;
            switch (shape) {
            case PEN_SHAPE.LINE:
                penShape = new Line((Shapable) toolInter);
                break;
            case PEN_SHAPE.CURV:
                penShape = new Curv((Shapable) toolInter);
                break;
            case PEN_SHAPE.CIRCLE:
                penShape = new Circle((Shapable) toolInter);
                break;
            case PEN_SHAPE.OVAL:
                penShape = new Oval((Shapable) toolInter);
                break;
            case PEN_SHAPE.RECT:
                penShape = new Rectangle((Shapable) toolInter);
                break;
            case PEN_SHAPE.SQUARE:
                penShape = new Square((Shapable) toolInter);
                break;
            default:
                penShape = new Curv((Shapable) toolInter);
                Log.i(TAG, "unknown pen shape!");
                break;
            }
            ((Shapable) toolInter).setShape(penShape);
        }
        return toolInter;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "onSizeChanged onConfigurationChanged:" + newConfig.toString());
    }

    /**
     * Records the new size for the model and for later rebuilds. Only a call made while no surface
     * exists creates the bitmap and calls surfaceCreated; later size changes keep the existing
     * bitmap until clearCanvas or clearAll rebuilds it.
     */
    @Override
    protected void onSizeChanged(int width, int height, int orgWidth, int orgHeight) {
        super.onSizeChanged(width, height, orgWidth, orgHeight);

        Log.i(TAG, "onSizeChanged, " + width + ", " + height + ", " + orgWidth + ", " + orgHeight);

        mBitmapWidth = width;
        mBitmapHeight = height;

        if (mPathInfo != null) {
            mPathInfo.setViewWidth(getWidth());
            mPathInfo.setViewHeight(getHeight());
        }

        if (!mSurfaceCreated) {
            createCanvasBitmap(width, height);
    		if (null!=mCallback) mCallback.surfaceCreated(getHolder());
        }
    }

    /**
     * Recycles the bitmap and nulls the field; a field that already holds a recycled bitmap is
     * left as it is.
     */
    private void recycleOrgBitmap() {
        if (mOrgBitMap != null && !mOrgBitMap.isRecycled()) {
            mOrgBitMap.recycle();
            mOrgBitMap = null;
        }
    }

    private void recycleCanvasBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void recycleFirstDrawBitmap() {
        if (mFirstDrawBitmap != null && !mFirstDrawBitmap.isRecycled()) {
            mFirstDrawBitmap.recycle();
            mFirstDrawBitmap = null;
        }
    }

    /**
     * Frees the drawing and first-draw bitmaps and finalizes any active layer.
     */
    public void recycle() {
        recycleCanvasBitmap();
        recycleFirstDrawBitmap();

        if (mViewLayer != null) {
            mViewLayer.finalize();
        }
    }

    /**
     * Captures the view as the framework draws it, including the background, the selection overlay
     * and the live preview, unlike saveBitmap, which copies only mBitmap. The cache bitmap is
     * copied before it is recycled and the cache is turned off.
     */
    public Bitmap saveBitmapWithBg() {
        setDrawingCacheEnabled(true);
        buildDrawingCache(true);

        Bitmap saveBitMap;
        Bitmap bitMap = getDrawingCache(true);
        saveBitMap = BitMapUtils.duplicateBitmap(bitMap);

        if (bitMap != null && !bitMap.isRecycled()) {
            bitMap.recycle();
        }
        setDrawingCacheEnabled(false);

        return saveBitMap;
    }

    /**
     * Returns the live bitmap itself, not a copy; any rebuild recycles and replaces it, so a held
     * reference can go stale.
     */
    public Bitmap getCanvasBitmap() {
        return mBitmap;
    }

    /**
     * Copies mBitmap through BitMapUtils.duplicateBitmap, leaving the view's own bitmap untouched.
     */
    public Bitmap saveBitmap() {
        return BitMapUtils.duplicateBitmap(mBitmap);
    }

    /**
     * Copies the whole bitmap, then cuts the given region from that copy.
     */
    public Bitmap saveBitmap(int x, int y, int width, int height) {
        return BitMapUtils.duplicateBitmap(saveBitmap(), x, y, width, height);
    }

    public void saveBitmap(String path, int x, int y, int width, int height) {
        BitMapUtils.saveToSdCard(path, saveBitmap(x, y, width, height));
    }

    public void saveBitmap(String path) {
        BitMapUtils.saveToSdCard(path, saveBitmap());
    }

    public void savePng(String path) {
        BitMapUtils.saveToSdCard(path, saveBitmap());
    }

    public void savePngEncrypt(String path, boolean isEncrypted) {
        BitMapUtils.saveToSdCardEncrypt(path, saveBitmap(), isEncrypted);
    }

    public void saveSvg(String path) {
        if (null!=mPathInfo) {
            mPathInfo.saveSvg(path);
        }
    }

    public void saveSvgEncrypt(String path, boolean isEncrypted) {
        if (null!=mPathInfo){
            mPathInfo.saveSvgEncrypt(path, isEncrypted);
        }
    }

    public void saveJpg(String path, int quality) {
        BitMapUtils.saveToSdCard(path, saveBitmap(), quality);
    }

    /**
     * Saves only the area the strokes cover, padded as getPathsValidRect decides, with its edges
     * rounded outwards to whole pixels. The full-size copy is recycled once the region has been
     * drawn into its own bitmap.
     */
    public void saveJpgCrop(String path, int quality) {
        Bitmap orgMapBitmap = saveBitmap();
        
        RectF rectF = getPathsValidRect();
        Rect sourceRect = new Rect((int)Math.floor(rectF.left), (int)Math.floor(rectF.top), (int)Math.ceil(rectF.right), (int)Math.ceil(rectF.bottom));
        // A blank canvas gives an empty rectangle, which leaves nothing to crop or save.
        if (sourceRect.isEmpty()) {
            return;
        }
        RectF distRectF = new RectF(0, 0, sourceRect.width(), sourceRect.height());
        
        Canvas subCanvas = new Canvas();
        
        Bitmap subBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888 );
        subCanvas.setBitmap(subBitmap);
        subCanvas.drawBitmap(orgMapBitmap, sourceRect, distRectF, null);
        
        if (orgMapBitmap != null){
            orgMapBitmap.recycle();
        }
        orgMapBitmap = subBitmap;
        BitMapUtils.saveToSdCard(path, orgMapBitmap, quality);
    }

    /**
     * Same crop, then BitMapUtils.scaleImage resizes it by the given factors before saving; both
     * intermediate bitmaps are recycled.
     */
    public void saveJpgCrop(String path, int quality,
        float scaleWidth, float scaleHeight) {
        Bitmap orgBitmap = saveBitmap();
        
        RectF rectF = getPathsValidRect();
        Rect sourceRect = new Rect((int)Math.floor(rectF.left), (int)Math.floor(rectF.top), (int)Math.ceil(rectF.right), (int)Math.ceil(rectF.bottom));
        // A blank canvas gives an empty rectangle, which leaves nothing to crop or save.
        if (sourceRect.isEmpty()) {
            return;
        }
        RectF distRectF = new RectF(0, 0, sourceRect.width(), sourceRect.height());
        
        Canvas subCanvas = new Canvas();
        
        Bitmap subBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888 );
        subCanvas.setBitmap(subBitmap);
        subCanvas.drawBitmap(orgBitmap, sourceRect, distRectF, null);
        
        if (orgBitmap != null){
            orgBitmap.recycle();
        }
        
        Bitmap pBitmap = BitMapUtils.scaleImage(subBitmap, scaleWidth, scaleHeight);
        
        if (subBitmap != null) {
            subBitmap.recycle();
        }
        
        BitMapUtils.saveToSdCard(path, pBitmap, quality);
    }

    /**
     * Replaces the drawing with a copy of the given bitmap and recycles the caller's bitmap, so
     * the caller must not use it afterwards. A second copy is kept in mOrgBitMap. The undo stack
     * is reset and one entry pushed; the paths in mPathInfo stay but are not drawn.
     */
    public void loadBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        recycleCanvasBitmap();
        recycleOrgBitmap();

        mBitmap = BitMapUtils.duplicateBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
        mOrgBitMap = BitMapUtils.duplicateBitmap(mBitmap);

        mCanvas = new Canvas(mBitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        mPathInfo.resetUndoStack();
        mPathInfo.pushStack();
        invalidate();
    }

    public void loadBitmap(String path) {
        loadBitmap(BitMapUtils.loadFromSdCard(path));
    }

    /**
     * Does nothing before the first bitmap exists. A null argument keeps the current model; either
     * way the model is bound to this view, transfer runs and all paths are drawn onto a cleared
     * bitmap with their existing tools. No screen redraw is requested; the two-argument overload
     * can ask for one.
     */
    public void setPathInfo(PathInfo pathInfo) {
        if (!mSurfaceCreated) {
            return;
        }

        clearCanvas();

        if (pathInfo != null) {
            mPathInfo = pathInfo;
        }

        mPathInfo.setView(this);
        mPathInfo.transfer();
        pathInfoCastToScreen();

    }

    public void setPathInfo(PathInfo pathInfo, boolean doInvalidate) {
        setPathInfo(pathInfo);
        if (doInvalidate) {
            invalidate();
        }
    }

    /**
     * Adds a clone of the given path, so the caller's object is not stored. The canvas is locked
     * during the work to block touch input, then restored to its previous lock state. The path is
     * drawn onto mCanvas but the screen is not invalidated. Returns the new path count; if cloning
     * fails, the count is unchanged.
     */
    public int addSerPath(SerPath sp) {
        boolean isLocked = isLockCanvas();
        lockCanvas(true);
        try {
            SerPath clonePath = (SerPath) sp.clone();
            mPathInfo.addSerPath(clonePath);

            // createNewPen also makes this tool mCurrentPainter; the next stylus down replaces it.
            clonePath.mPenTool = createNewPen(clonePath.getPenProp());
            ((Shapable) (clonePath.mPenTool)).setPath(mPathInfo.transferPath(clonePath));
                
            clonePath.mPenTool.redraw(mCanvas, clonePath);
        }
        catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        lockCanvas(isLocked);
        return mPathInfo.getPathsSize();
    }

    /**
     * Removes the first path with this ID straight from the model's list, then rebuilds mCanvas
     * from the remaining paths. No delete callback fires and the screen is not invalidated. -1
     * returns at once, and an unknown ID leaves the list as it is; the count is returned either
     * way.
     */
    public int deleteSerPath(int serPathID) {
        if (serPathID == -1)
            return mPathInfo.getPathsSize();
        
        ArrayList<SerPath> mPaths = mPathInfo.getSerPaths();
        for (int i = 0; i < mPathInfo.getPathsSize(); ++i) {
            int iSerPathID = mPaths.get(i).getID();
            if (serPathID == iSerPathID) {
                mPaths.remove(i);
                break;
            }
        }
        redrawAllPaths();
        return mPathInfo.getPathsSize();
    }

    /**
     * For each ID, removes the first path that carries it, then rebuilds once; an empty list
     * returns at once without a rebuild.
     */
    public int deleteSerPath(ArrayList<Integer> serPathIDs) {
        if (serPathIDs.size() == 0)
            return mPathInfo.getPathsSize();
        
        ArrayList<SerPath> mPaths = mPathInfo.getSerPaths();
        for (int i = 0; i < serPathIDs.size(); ++i) {
            for (int j = 0; j < mPathInfo.getPathsSize(); ++j) {
                int iSerPathID = mPaths.get(j).getID();
                int serPathID = serPathIDs.get(i);
                if (serPathID == iSerPathID) {
                    mPaths.remove(j);
                    break;
                }
            }
        }

        redrawAllPaths();

        return mPathInfo.getPathsSize();
    }

    /**
     * Draws every path with its current tool onto mCanvas through redrawAllPathsFirst, logging the
     * time taken when DEBUG is set.
     */
    private void pathInfoCastToScreen() {
        long time1 = System.currentTimeMillis();
        this.redrawAllPathsFirst();
        if (DEBUG) {
            Log.i(TAG, "pathInfoCastToScreen time = " + (System.currentTimeMillis() - time1));
        }
    }

    /**
     * Redraws onto mFirstDrawCanvas, which createFirstDrawBitmap must have created first.
     */
    private void firstDrawPathInfoCastToScreen() {
        long time1 = System.currentTimeMillis();
        this.firstDrawRedrawAllPaths();
        if (DEBUG) {
            Log.i(TAG, "pathInfoCastToScreen time = " + (System.currentTimeMillis() - time1));
        }

    }

	
    /**
     * Accepts only the twelve PEN_TYPE values and ignores others. The new type takes effect at the
     * next stylus down, when createNewPen runs.
     */
    public void setPenType(int type) {
        switch (type) {
        case PEN_TYPE.PLAIN_PEN:
        case PEN_TYPE.ERASER:
        case PEN_TYPE.BLUR:
        case PEN_TYPE.EMBOSS:
        case PEN_TYPE.BRUSH:
        case PEN_TYPE.MARK:
        case PEN_TYPE.PENCIL:
        case PEN_TYPE.PRESSURE_PEN:
        case PEN_TYPE.PRESSURE_PENCIL:
        case PEN_TYPE.PRESSURE_PEN_BUBBLE:
        case PEN_TYPE.PRESSURE_PEN_MARK:
        case PEN_TYPE.PRESSURE_PEN_INK:
            mCurPenProp.setType(type);
            break;
        default:
            break;
        }
    }

    public int getPenType() {
        return mCurPenProp.getType();
    }

    public void setPenShape(int shape) {
        // Relies on PEN_SHAPE values running from CURV (1) to SQUARE (6) without gaps.
        if (shape > PEN_SHAPE.SQUARE || shape < PEN_SHAPE.CURV) {
            return;
        }
        mCurPenProp.setShape(shape);
    }

    public boolean isPressureOptimize() {
        return bPressureOptimize;
    }

    public void setPressureOptimize(boolean bPressureOptimizeFlag) {
        bPressureOptimize = bPressureOptimizeFlag;
    }

    public boolean isSpeedOptimize() {
        return bSpeedOptimize;
    }

    public void setSpeedOptimize(boolean bSpeedOptimizeFlag) {
        bSpeedOptimize = bSpeedOptimizeFlag;
    }

    /**
     * The argument is not used.
     */
    public int getPenShape(int shape) {
        return mCurPenProp.getShape();
    }

    public void setPenSize(float size) {
        mCurPenProp.setSize(size);
        // Keeps the invalidation margin one pixel above the new size; size 4.6 gives 5.
        mInvalidateExtraBorder = Math.max(1, (int) (mCurPenProp.getSize()) + 1);
    }

    public float getPenSize() {
        return mCurPenProp.getSize();
    }

    public void setPenMinSize(float size) {
        mCurPenProp.setMinSize(size);
        // The margin follows the larger of min and max size: min 2 and max 12.7 give 13.
        mInvalidateExtraBorder = Math.max(1, (int) (mCurPenProp.getMaxSize() > mCurPenProp.getMinSize() 
                ? mCurPenProp.getMaxSize() : mCurPenProp.getMinSize()) + 1);
    }

    public float getPenMinSize() {
        return mCurPenProp.getMinSize();
    }

    public void setPenMaxSize(float size) {
        mCurPenProp.setMaxSize(size);
        mInvalidateExtraBorder = Math.max(1, (int) (mCurPenProp.getMaxSize() > mCurPenProp.getMinSize() 
                ? mCurPenProp.getMaxSize() : mCurPenProp.getMinSize()) + 1);
    }

    public float getPenMaxSize() {
        return mCurPenProp.getMaxSize();
    }

    public void setPenColor(int color) {
        mCurPenProp.setColor(color);
    }

    public int getPenColor() {
        return mCurPenProp.getColor();
    }

    private void setPenAlpha(int alpha) {
        mCurPenProp.setAlpha(alpha);
    }

    private int getPenAlpha() {
        return mCurPenProp.getAlpha();
    }

    public void setPenMaxAlpha(int alpha) {
        mCurPenProp.setMaxAlpha(alpha);
    }

    public int getPenMaxAlpha() {
        return mCurPenProp.getMaxAlpha();
    }

    public void setPenMinAlpha(int alpha) {
        mCurPenProp.setMinAlpha(alpha);
    }

    public int getPenMinAlpha() {
        return mCurPenProp.getMinAlpha();
    }

    public void setEraserSize(int size) {
        mEraserSize = size;
    }

    private int getEraserSize() {
        return mEraserSize;
    }

    private boolean isPressurePen() {
        return bPressurePenFlag;
    }

    private void setPressurePen(boolean flag) {
        bPressurePenFlag = flag;
    }

    protected float getPrevPressure() {
        return mPrevPressure;
    }

    protected void setPrevPressure( float fPrevPressure) {
        mPrevPressure = fPrevPressure;
    }


    /**
     * Empties the model and starts over with a blank bitmap at the recorded size, dropping any
     * layer and returning to drawing.
     */
    public void clearAll() {
        recycleCanvasBitmap();
        recycleOrgBitmap();
        mPathInfo.clean();
        createCanvasBitmap(mBitmapWidth, mBitmapHeight);

        if (mViewLayer != null) {
            mViewLayer = null;
        }
        mStateMachine = STATE_DRAW;

        invalidate();
    }

    public void resetUndoStack() {
        mPathInfo.resetUndoStack();
    }

    /**
     * Replaces mBitmap with a blank one of the recorded size while the paths remain; every caller
     * here follows it with a redraw.
     */
    protected void clearCanvas() {
        recycleCanvasBitmap();
        recycleOrgBitmap();
        createCanvasBitmap(mBitmapWidth, mBitmapHeight);
    }

    /**
     * Restores a black plain pen and empties the model, leaving the bitmap as it is.
     */
    private void resetState() {
        setPenType(PEN_TYPE.PLAIN_PEN);
        setPenColor(Color.BLACK);
        mPathInfo.clean();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Kept so that getBackgroundColor can report the colour.
        mBackGroundColor = color;
        super.setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return mBackGroundColor;
    }

    private void setSmoothFlag(boolean isSmooth) {
        mSmoothFlag = isSmooth;
    }

    private boolean getSmoothFlag() {
        return mSmoothFlag;
    }

    /**
     * Shows a copy of the given bitmap in place of mBitmap and rebinds the existing mCanvas to it;
     * the caller keeps its bitmap, and no undo entry is pushed.
     */
    protected void setTempForeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        recycleCanvasBitmap();
        mBitmap = BitMapUtils.duplicateBitmap(bitmap);
        if (mBitmap != null && mCanvas != null) {
            mCanvas.setBitmap(mBitmap);
            invalidate();
        }
    }

    private void setPenStyle(int style) {
        mCurPenProp.setStyle(intToStyle(style));
    }

    private void getPenStyle(int style) {
        mCurPenProp.getStyle();
    }

    private byte[] getBitmapArry() {
        return BitMapUtils.bitampToByteArray(mBitmap);
    }

    /**
     * PathInfo's undo changes the path list, and the bitmap is then rebuilt from that list.
     */
    public void undo() {
        if (mPathInfo != null) {
            mPathInfo.undo();
            redrawAllPaths();
            invalidate();
        }
    }

    /**
     * Takes the bitmap PathInfo returns as the drawing surface and binds a new canvas to it,
     * instead of redrawing from the paths.
     */
    public void redoBitmap() {
        if (mPathInfo != null) {
            mBitmap = mPathInfo.redoBitmap();
            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);
            invalidate();
        }

    }

    /**
     * Same as redoBitmap, but takes the bitmap from undoBitmap.
     */
    public void undoBitmap() {
        if (mPathInfo != null) {
            mBitmap = mPathInfo.undoBitmap();
            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);
            invalidate();
        }
    }

    public boolean canUndoBitmap() {
        return mPathInfo.canUndoBitmap();
    }

    public boolean canRedoBitmap() {
        return mPathInfo.canRedoBitmap();
    }

    public void redo() {
        if (mPathInfo != null) {
            mPathInfo.redo();
            redrawAllPaths();
            invalidate();

        }
    }

    public boolean canUndo() {
        return mPathInfo.canUndo();
    }

    public boolean canRedo() {
        return mPathInfo.canRedo();
    }

    @Override
    public String toString() {
        return "mPaint" + mCurrentPainter + mPathInfo;
    }

    /**
     * Draws the tool's current path onto mCanvas without clearing it first; highLight relies on
     * this to layer its two passes.
     */
    protected void redrawPath(ToolInterface gPenToolInterface) {
        gPenToolInterface.draw(mCanvas);
    }

    /**
     * Clears mBitmap to transparent and redraws every path with the tool it already has, whatever
     * its status. Unlike redrawAllPaths it builds no tools, so each path's mPenTool must be set.
     */
    protected void redrawAllPathsFirst() {

        if (null != mBitmap) {
            mBitmap.eraseColor(Color.TRANSPARENT);
            for (SerPath serPath : mPathInfo.getSerPaths()) {

                serPath.mPenTool.redraw(mCanvas, serPath);
            }
        }

    }

    /**
     * Clears the given canvas and redraws only paths whose status is NOMAL, ADD, ROTATE or SELECT,
     * so DELETE, MOVE and SCALE paths are left out. Each drawn path gets a fresh tool, its
     * geometry from transferPath and its first and last points from mPoints; a path with no points
     * throws IndexOutOfBoundsException. The null check looks at mBitmap whichever canvas is
     * passed.
     */
    protected void redrawAllPaths(Canvas canvas) {

        if (null != mBitmap) {

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (SerPath serPath : mPathInfo.getSerPaths()) {
                if (serPath.mStatus != PATH_STATUS.NOMAL
                        && serPath.mStatus != PATH_STATUS.ADD
                        && serPath.mStatus != PATH_STATUS.ROTATE
                        && serPath.mStatus != PATH_STATUS.SELECT) {
                    continue;
                }

                // As a side effect, mCurrentPainter ends up as the tool of the last path drawn.
                serPath.mPenTool = createNewPen(serPath.getPenProp());
                ((Shapable) (serPath.mPenTool)).setPath(mPathInfo.transferPath(serPath));
                SerPoint first = serPath.mPoints.get(0), last = serPath.mPoints.get(serPath.mPoints.size() - 1);
                ((Shapable) (serPath.mPenTool)).setFirstLastPoint(first.x, first.y, last.x, last.y);
                    
                serPath.mPenTool.redraw(canvas, serPath);
            }
            
        }
    }

    protected void redrawAllPaths() {
        redrawAllPaths(mCanvas);
    }

    protected void firstDrawRedrawAllPaths() {
        redrawAllPaths(mFirstDrawCanvas);
    }

    public PaintViewHolder getHolder() {
        return mPaintViewHolder;
    }

    /**
     * Maps PEN_STYLE codes to Paint.Style; an unknown code logs an error and gives STROKE.
     */
    static Paint.Style intToStyle(int style) {
        Paint.Style ret = Paint.Style.STROKE;
        switch (style) {
        case PEN_STYLE.FILL:
            ret = Paint.Style.FILL;
            break;
        case PEN_STYLE.STROKE:
            ret = Paint.Style.STROKE;
            break;
        case PEN_STYLE.FILL_AND_STROKE:
            ret = Paint.Style.FILL_AND_STROKE;
            break;
        default:
            Log.e(TAG, "intToStyle intStyle error, return STROKE as default.");
            break;
        }

        return ret;
    }

    /**
     * Type codes stored in PenProp; createNewPen maps each one to a tool class.
     */
    public static final class PEN_TYPE {
        public static final int PLAIN_PEN = 1;

        public static final int ERASER = 2;

        public static final int BLUR = 3;

        public static final int EMBOSS = 4;

        public static final int BRUSH = 5;

        public static final int MARK = 6;

        public static final int PENCIL = 7;

        public static final int PRESSURE_PEN = 8;

        public static final int PRESSURE_PENCIL = 9;

        public static final int PRESSURE_PEN_BUBBLE = 10;

        public static final int PRESSURE_PEN_MARK = 11;
        
        public static final int PRESSURE_PEN_INK = 12;
    };

    /**
     * Preset pen sizes in pixels; DEFAULT uses SIZE_2, which is 5.
     */
    public static final class PEN_SIZE {
        public static final int SIZE_MIN = 1;
        public static final int SIZE_1 = 2;
        public static final int SIZE_2 = 5;
        public static final int SIZE_3 = 10;
        public static final int SIZE_4 = 15;
        public static final int SIZE_5 = 20;
        public static final int SIZE_6 = 25;
    };

    /**
     * setPenShape accepts the range CURV to SQUARE, so any new shape must keep the numbering
     * contiguous.
     */
    public static final class PEN_SHAPE {
        public static final int CURV = 1;

        public static final int LINE = 2;

        public static final int RECT = 3;

        public static final int CIRCLE = 4;

        public static final int OVAL = 5;

        public static final int SQUARE = 6;
    };

    /**
     * Codes that intToStyle accepts.
     */
    public static final class PEN_STYLE {
        public static final int FILL = 0;

        public static final int STROKE = 1;

        public static final int FILL_AND_STROKE = 2;
    }

    public static final class DEFAULT {
        public static final int PEN_TYPE_DEFAULT = PEN_TYPE.PRESSURE_PEN;

        public static final int PEN_SHAPE_DEFAULT = PEN_SHAPE.CURV;

        public static final int PEN_SIZE_DEFAULT = PEN_SIZE.SIZE_2;

        public static final Paint.Style PEN_STYLE_DEFAULT = Paint.Style.STROKE;

        public static final int BACKGROUND_COLOR_DEFAULT = 0xffffffff;

        public static final int PEN_COLOR_DEFAULT = 0xff000000;

        public static final int PEN_PRESSURE_ALPHA_DEFAULT = 0xff;

        public static final int PEN_PLAIN_ALPHA_DEFAULT = 0x00;

        /**
         * Minimum move on either axis, in pixels, before calRefreshRect feeds a curve stroke.
         */
        public static final float TOUCH_TOLERANCE_DEFAULT = 3f;
    }

    public static String getVersion() {
        return Version;
    }

    /**
     * Compared directly with MotionEvent.getToolType results: FINGER, STYLUS and MOUSE equal
     * TOOL_TYPE_FINGER (1), TOOL_TYPE_STYLUS (2) and TOOL_TYPE_MOUSE (3). ALL matches no tool
     * type, and onTouchEvent tests it separately.
     */
    public static final class PEN_MODE {
        public static final int STYLUS = 2;

        public static final int FINGER = 1;

        public static final int MOUSE = 3;

        public static final int ALL = 6;
    };
}
