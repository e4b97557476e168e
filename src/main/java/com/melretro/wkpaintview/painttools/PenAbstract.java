/*
 * Base class for freehand pens: it turns touch down, move and up events into one smoothed Path and
 * keeps the Paint used to render it. touchDown must come first because it records the start point,
 * rewinds the path and seeds the previous point. Each touchMove adds a quadratic segment toward
 * the midpoint between the previous point and the new one. touchUp then either adds one last
 * segment or, if no move got past the touch tolerance, draws a filled dot. draw copies the
 * previous point into the shared FirstCurrentPosition and passes the stroke paint to the current
 * shape, which starts as a Curv bound to this pen. Settings come from a cloned PenProp, and both
 * the stroke paint and the dot paint are built from it.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.interfaces.ShapesInterface;
import com.melretro.wkpaintview.interfaces.ToolInterface;
import com.melretro.wkpaintview.shapes.Curv;
import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.WkPaintView;

public abstract class PenAbstract implements ToolInterface, Shapable {

    // 是否已有绘制
    private boolean mHasDraw = false;
    // 上一次手指点的坐标
    private float mPrevX = 0;
    private float mPrevY = 0;
    // 自由曲线 的path
    protected Path mPath = null;
    // 画第一个点的笔
    protected Paint mPenFirstPointPaint = null;
    // 画笔
    public Paint mPenPaint = null;

    // 记录 第一个点的坐标 和 最后一个点的坐标
    protected FirstCurrentPosition mFirstCurrentPosition = null;

    /**
     * This is the pen's own copy of its settings, because the constructor and setPenProp clone
     * their argument. Later changes to the caller's object do not reach this pen.
     */
    private PenProp penProp;

    // 扩展形状
    protected ShapesInterface currentShape = null;

    // 是否绘制下一个贝塞尔曲线 的flag
    // false直接绘制直线
    protected boolean mBezierFlag = true;

    protected PenAbstract(PenProp penProp) {
        try {
            // The clone has to happen before init, because initPaint reads penProp to build both
            // paints.
            this.penProp = (PenProp) penProp.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        init();
    }

    public PenAbstract() {
        // Uses a PenProp that holds only its field defaults.
        this(new PenProp());
    }

    private void init() {
        mBezierFlag = true;
        // Subclass constructors such as BlurPen's change mPenPaint after super returns, so they
        // rely on this call having created the paint.
        initPaint();
        mFirstCurrentPosition = new FirstCurrentPosition();
        // 创建简单曲线对象
        currentShape = new Curv(this);
        mPath = new Path();
    }

    // 获取当前X
    public float getCurrentX() {
        // The current point is the last saved touch position, and touchMove also uses it as the
        // previous point.
        return mPrevX;
    }

    // 获取当前Y
    public float getCurrentY() {
        return mPrevY;
    }

    // 设置当前X
    public void setCurrentX(float currentX) {
        this.mPrevX = currentX;
    }

    // 设置当前Y
    public void setCurrentY(float currentY) {
        this.mPrevY = currentY;
    }

    // 设置PenSize
    public void setPenSize(int penSize) {
        // This changes only the stroke paint's width. penProp's size, which getPenSize and the
        // touch-up dot radius read, stays as it was.
        mPenPaint.setStrokeWidth(penSize);
    }

    // 获取PenSize
    public float getPenSize() {
        return penProp.getSize();
    }

    // 获取PenMinSize
    public float getPenMinSize() {
        return penProp.getMinSize();
    }

    // 设置PenMinSize
    public void setPenMinSize(float penMinSize) {
        penProp.setMinSize(penMinSize);
    }

    // 保存 DownX DownY
    private void saveDownPoint(float x, float y) {
        mFirstCurrentPosition.firstX = x;
        mFirstCurrentPosition.firstY = y;
    }

    /**
     * 绘制path 一般就在回退或者是恢复使用 DEFAULT
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            // Copies the last saved point into the shared position holder before the shape draws
            // with the stroke paint. A null canvas draws nothing.
            mFirstCurrentPosition.currentX = mPrevX;
            mFirstCurrentPosition.currentY = mPrevY;
            currentShape.draw(canvas, mPenPaint);
        }
    }

    @Override
    public void redraw(Canvas cacheCanvas, SerPath serPath) {
        // The serPath argument is not used; this redraws the current shape.
        draw(cacheCanvas);
    }

    /**
     * onTouchDown
     *
     * @param canvas
     * @param x
     * @param y
     * @param pressure 压感层级
     */
    @Override
    public void touchDown(Canvas canvas, float x, float y, float pressure) {
        // 记录 DownX DownY
        saveDownPoint(x, y);
        // 初始化或者清空上一个path
        mPath.rewind();
        // 移动path的位置
        mPath.moveTo(x, y);
        // Seeds the previous point, so the first touchMove uses the down position as its control
        // point.
        savePoint(x, y);
        // Stays false until some move gets past the touch tolerance.
        mHasDraw = false;
    }

    /**
     * onTouchMove
     *
     * @param canvas
     * @param x
     * @param y
     * @param pressure 压感层级
     */
    @Override
    public void touchMove(Canvas canvas, float x, float y, float pressure) {
        // The previous point becomes the control point and the midpoint becomes the end point. For
        // example, previous (10,10) and new (20,30) add a curve ending at (15,20), and the next
        // segment starts from there.
        mPath.quadTo(mPrevX, mPrevY, (x + mPrevX) / 2, (y + mPrevY) / 2);

        // Only a step of at least the tolerance marks the stroke as drawn, but smaller steps still
        // extend the path.
        if (isMoved(x, y)) {
            mHasDraw = true;
        }
        savePoint(x, y);
    }

    /**
     * onTouchUp
     *
     * @param canvas
     * @param x
     * @param y
     * @param pressure 压感层级
     */
    @Override
    public void touchUp(Canvas canvas, float x, float y, float pressure) {
        // touch后只有抬起，没有移动
        if (!mHasDraw) { // only down and up, should draw 1 point
            // 如果不是压感笔 就画一个点
            if (!(this instanceof PressurePen)) {
                // The dot's radius is penProp's size, so it is twice as wide as a stroke of that
                // width. It is filled with the first-point paint.
                canvas.drawCircle(x, y, penProp.getSize(), mPenFirstPointPaint);
            }
        } else {
            // 移动之后 手指抬起也画一次曲线
            mPath.quadTo(mPrevX, mPrevY, (x + mPrevX) / 2, (y + mPrevY) / 2);
        }
    }

    // 是否有在画布上画过
    @Override
    public boolean hasDraw() {
        return mHasDraw;
    }

    private void savePoint(float x, float y) {
        mPrevX = x;
        mPrevY = y;
    }

    private boolean isMoved(float x, float y) {
        // Either axis reaching TOUCH_TOLERANCE_DEFAULT on its own is enough, because the distance
        // is checked per axis rather than as a diagonal.
        float dx = Math.abs(x - mPrevX);
        float dy = Math.abs(y - mPrevY);
        if (dx >= WkPaintView.DEFAULT.TOUCH_TOLERANCE_DEFAULT
                || dy >= WkPaintView.DEFAULT.TOUCH_TOLERANCE_DEFAULT) {
            return true;
        } else {
            return false;
        }
    }

    //控制曲线的方式一，mBezierFlag设置为false将直接绘制直线路径
    private void drawBeziercurve(float x, float y) {
        // With the flag set, a segment ends at a midpoint, just as in touchMove. With the flag
        // cleared, the segment ends exactly at (x, y).
        if (mBezierFlag) {
            /*
             * 由贝塞尔曲线的生成规则，可知 mX,mY; x,y; （mX+x)/2,(mY+y)/2 这三点作为控制点生成该段贝塞尔曲线
             * 下一段贝塞尔曲线的生成以(mX+x)/2,(mY+y)/2为起点，以各自手指落下的那一点为控制点，经历以下历程
             * ((nnX+nX)/2+mX)/2=(nnX+nX+2*mX)/4
             * (nnY+nY+2*mY)/4,(nX+mX)/2,(nY+mY)/2
             */
            mPath.quadTo(mPrevX, mPrevY, (x + mPrevX) / 2, (y + mPrevY) / 2);
        } else {
            mPath.quadTo(mPrevX, mPrevY, x, y);
        }
    }

    @Override
    public Path getPath() {
        return mPath;
    }

    @Override
    public void setPath(Path path) {
        // Replaces the path that touch events append to, and the next touchDown rewinds this new
        // path.
        mPath = path;
    }

    @Override
    public void setPaint(Paint parPaint) {
        // Replaces the stroke paint that draw uses. penProp and the dot paint keep their own
        // values.
        mPenPaint = parPaint;
    }

    @Override
    public Paint getPaint() {
        return mPenPaint;
    }

    // 获取第一个点和最后一个点的坐标
    @Override
    public FirstCurrentPosition getFirstLastPoint() {
        return mFirstCurrentPosition;
    }

    // 设置第一个点和最后一个点的坐标
    @Override
    public void setFirstLastPoint(float firstX, float firstY, float currentX,
                                  float currentY) {
        // Also moves the previous point, so getCurrentX/Y and the next touchMove continue from
        // (currentX, currentY).
        mFirstCurrentPosition.firstX = firstX;
        mFirstCurrentPosition.firstY = firstY;
        mFirstCurrentPosition.currentX = currentX;
        mFirstCurrentPosition.currentY = currentY;
        mPrevX = currentX;
        mPrevY = currentY;
    }

    //设置笔的shape
    @Override
    public void setShape(ShapesInterface shape) {
        this.currentShape = shape;
    }

    protected void initPaint() {
        mPenPaint = new Paint();
        mPenPaint.setStrokeWidth(penProp.getSize());
        mPenPaint.setColor(penProp.getColor()); // 设置默认画笔颜色
        mPenPaint.setDither(true);
        mPenPaint.setAntiAlias(true);
        mPenPaint.setStyle(penProp.getStyle()); // 设置画笔风格
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        // Round joins and caps are the default, and BrushPen and MarkPen change the cap to square.
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);

        mPenFirstPointPaint = new Paint();
        // The FILL style fills the touch-up circle by its radius alone, so this zero stroke width
        // does not add to the dot's size.
        mPenFirstPointPaint.setStrokeWidth(0);
        mPenFirstPointPaint.setColor(penProp.getColor()); // 设置默认画笔颜色
        mPenFirstPointPaint.setDither(true);
        mPenFirstPointPaint.setAntiAlias(true);
        mPenFirstPointPaint.setStyle(Paint.Style.FILL); // 设置画笔风格
        mPenFirstPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPenFirstPointPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPenColor(int penColor) {
        penProp.setColor(penColor);
        // Updates both penProp and the stroke paint, while the dot paint keeps the colour it was
        // built with.
        mPenPaint.setColor(penColor);
    }

    public int getPenColor() {
        return penProp.getColor();
    }

    public int getPenAlpha() {
        return penProp.getAlpha();
    }

    public void setPenAlpha(int alpha) {
        // The alpha is stored only on PressurePen instances, and on any other pen the call does
        // nothing.
        if (this instanceof PressurePen) {
            penProp.setAlpha(alpha);
        }
    }

    public void setPenProp(PenProp entity) {
        try {
            // Only the stored settings change here, and the existing paints are not rebuilt from
            // them.
            this.penProp = (PenProp) entity.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public PenProp getPenProp() {
        return penProp;
    }

    /**
     * 获取第一个点的paint
     */
    @Override
    public Paint getPenFirstPointPaint() {
        return mPenFirstPointPaint;
    }

    @Override
    public String toString() {
        return this.penProp.toString();
    }
}
