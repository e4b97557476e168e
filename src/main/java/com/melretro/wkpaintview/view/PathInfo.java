/*
 * Keeps the drawing as an ordered list of stroked paths, with undo and redo, and saves it to a
 * file or a byte array. A stroke is built by lineStart, then any number of lineMove calls, then
 * lineEnd, which appends it to the list. transfer and transferPath turn each path's stored points
 * back into a pen tool that can draw. The update methods apply a pending move, rotate, scale,
 * select or delete to the paths flagged with that status, then reset the undo and redo history.
 * setView must be called before transfer, pushStack, serialize or saveBlob, because they read the
 * paint view. Saving writes a file header, a paths header and then each path, in that order, and
 * loading reads them back in the same order.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.interfaces.ToolInterface;
import com.melretro.wkpaintview.painttools.PenProp;
import com.melretro.wkpaintview.svgandroid.SVGBuilder;
import com.melretro.wkpaintview.utils.BitMapUtils;
import com.melretro.wkpaintview.utils.LogUtil;
import com.melretro.wkpaintview.view.PathsHeader.PATH_STATUS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

public class PathInfo {


    private static final String TAG = "PathInfo";
    /**
     * Shared by every instance; it only turns on the timing and size logs.
     */
    private static boolean DEBUG = false;

    /**
     * This one limit caps both the bitmap snapshot stack and the number of path undos in a row,
     * through mUndoStackSize.
     */
    private static final int UNDO_STACK_SIZE = 10;


    protected PathFileHeader mPathFileHeader = new PathFileHeader();

    protected PathsHeader mPathsHeader = new PathsHeader();

    /**
     * Drawing order: the last element is the newest path and is the one undo removes. updateDelete
     * and clean replace the list object, so a list obtained earlier from getSerPaths stops
     * tracking later changes.
     */
    private ArrayList<SerPath> mSerPaths = new ArrayList<SerPath>();

    /**
     * Passed to PathsHeader.serialize as the status to write; the loading constructor copies it
     * from the header it was given.
     */
    int   mPathsStatus = PATH_STATUS.NOMAL;

    private WkPaintView mWkPaintView = null;

    /**
     * The stroke in progress; lineMove and lineEnd dereference it, so lineStart must be called
     * first.
     */
    private SerPath mCurPath;

    private int mUndoStackSize = UNDO_STACK_SIZE;

    /**
     * Counts path undos since the last pushStack or clearUndo; redo lowers it again.
     */
    private int mUndoCount = 0;

    /**
     * Paths taken off mSerPaths by undo; the last element is the next one redo restores.
     */
    protected ArrayList<SerPath> mRedoStack = new ArrayList<SerPath>();

    protected ArrayList<Bitmap> mRedoStackBitmap = new ArrayList<Bitmap>();

    /**
     * Bitmap snapshots; the last element is the current image, so one entry on its own is only the
     * baseline.
     */
    protected ArrayList<Bitmap> mStackBitmap = new ArrayList<Bitmap>();

    /**
     * Next path id to hand out; deserialize sets it to the last loaded id plus one.
     */
    private int mPathIdIndex = 0;

    public PathInfo() {
    }

    /**
     * Each path is cloned, marked ADD and stripped of its pen tool, so transfer must run before
     * these paths can be drawn. A path that fails to clone is skipped. If cloning a header fails,
     * the instance keeps its default headers and an empty list.
     */
    private PathInfo(PathFileHeader pathFileHeader, PathsHeader pathsHeader, ArrayList<SerPath> serPaths) {
        ArrayList<SerPath> pathList = new ArrayList<SerPath>();
        try {
            mPathFileHeader = (PathFileHeader) pathFileHeader.clone();
            mPathsHeader = (PathsHeader) pathsHeader.clone();

            Iterator<SerPath> serPathIterator = serPaths.iterator();
            while (serPathIterator.hasNext()) {
                SerPath serPath = serPathIterator.next();
                try {
                    SerPath pathNew = (SerPath) serPath.clone();
                    pathNew.mStatus = PATH_STATUS.ADD;
                    pathNew.mPenTool = null;
                    pathList.add(pathNew);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            mSerPaths = pathList;
            mPathsStatus = pathsHeader.mPathsStatus;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the id counter too, so new strokes on the copy don't reuse ids already in the list.
     */
    public PathInfo(PathInfo pathInfo) {
        this(pathInfo.mPathFileHeader, pathInfo.mPathsHeader, pathInfo.mSerPaths);
        mPathIdIndex = pathInfo.mPathIdIndex;
    }

    /**
     * Records the view size in the paths header; serialize and saveBlob overwrite it again with
     * the view's size at save time.
     */
    protected void setView(WkPaintView wkPaintView) {
        this.mWkPaintView = wkPaintView;

        mPathsHeader.setViewWidth(wkPaintView.getWidth());
        mPathsHeader.setViewHeight(wkPaintView.getHeight());
    }

    /**
     * Gives the path an id only when it has none (-1), and returns the new count. Example: on an
     * empty list with mPathIdIndex 0, a path with id -1 gets id 0, the counter becomes 1, and 1 is
     * returned.
     */
    protected int addSerPath(SerPath path) {
        if (-1 == path.getID()) {

            path.setID(mPathIdIndex++);
        }
        mSerPaths.add(path);

        return mSerPaths.size();
    }

    protected SerPath getCurPath() {
        return mCurPath;
    }

    private void setCurPath(SerPath curPath) {
        this.mCurPath = curPath;
    }

    public ArrayList<SerPath> getSerPaths() {
        return mSerPaths;
    }

    public int getViewWidth() {
        return mPathsHeader.getViewWidth();
    }

    public void setViewWidth(int mViewWidth) {
        this.mPathsHeader.setViewWidth(mViewWidth);
    }

    public int getViewHeight() {
        return mPathsHeader.getViewHeight();
    }

    public void setViewHeight(int mViewHeight) {
        this.mPathsHeader.setViewHeight(mViewHeight);
    }

    /**
     * Sums the paths' hashes, so the result ignores their order; an empty list gives 0.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        for (SerPath serPath : mSerPaths) {
            hashCode += serPath.hashCode();
        }
        return hashCode;
    }

    public int getUserId() {
        return mPathFileHeader.getUserId();
    }

    public void setUserId(int userId) {
        this.mPathFileHeader.setUserId(userId);
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    private void setUndoStackSize(int size) {
        mUndoStackSize = size;
    }

    public int getPathsSize() {
        return mSerPaths.size();
    }

    /**
     * Any value other than the three known pen styles falls back to STROKE.
     */
    private Paint.Style intTopenStyle(int styleInt) {
        Paint.Style style = Paint.Style.STROKE;
        if (WkPaintView.PEN_STYLE.STROKE == styleInt) {
            style = Paint.Style.STROKE;
        } else if (WkPaintView.PEN_STYLE.FILL == styleInt) {
            style = Paint.Style.FILL;
        } else if (WkPaintView.PEN_STYLE.FILL_AND_STROKE == styleInt) {
            style = Paint.Style.FILL_AND_STROKE;
        }
        return style;
    }

    /**
     * 按下开始画线
     */
    protected void lineStart(SerPoint sp, PenProp penProp) {
        // Takes the next id straight away. A path still open from an earlier lineStart is dropped
        // without being added to the list.
        mCurPath = new SerPath();

        mCurPath.mID = mPathIdIndex++;
        mCurPath.mStatus = PATH_STATUS.ADD;

        // The caller's point object is stored as it is, so later changes to that object show up in
        // this path.
        mCurPath.mPoints.add(sp);     /*座标數字串列*/
        mCurPath.setPenProp(penProp);

    }

    /**
     * 画线
     */
    protected void lineMove(SerPoint sp) {
        // Like the start point, this object is stored as it is; the path stays out of mSerPaths
        // until lineEnd.
        mCurPath.mPoints.add(sp);
    }

    /**
     * 画线结束
     */
    protected void lineEnd(SerPoint sp, ToolInterface penTool) {

        // The end point is cloned, unlike the start and move points. If the clone fails, the end
        // point is left out but the path is still appended. The id was already set by lineStart,
        // so addSerPath is not used.
        mCurPath.mPenTool = penTool;

        /*結尾也加入終點*/
        try {
            mCurPath.mPoints.add((SerPoint) sp.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        mSerPaths.add(mCurPath);
    }

    /**
     * Clears only the history; the paths in mSerPaths stay as they are.
     */
    public void resetUndoStack() {
        mRedoStack.clear();
        mStackBitmap.clear();
        mRedoStackBitmap.clear();

        mUndoCount = 0;
    }

    /**
     * 向bitmap section stack中添加新一幅图像面纹理
     */
    public int pushStack() {
        // Takes a snapshot from the view. With the limit of 10, an eleventh push drops the oldest
        // entry and returns 10.
        mStackBitmap.add(mWkPaintView.saveBitmap());
        if (mStackBitmap.size() > mUndoStackSize) {
            mStackBitmap.remove(0); /*如果Bitmap Stack超过了Undo步数, 就删除最前面放入的Bitmap*/
        }

        // A new snapshot makes the bitmap redo entries obsolete; only the bitmap redo list is
        // cleared here.
        mRedoStackBitmap.clear();
        // A new step starts a new run of consecutive undos.
        mUndoCount = 0;
        LogUtil.dev(TAG, "pushStack size = " + mStackBitmap.size());
        return mStackBitmap.size();
    }


    /**
     * 上一步, 图像内容及path record
     */
    public Bitmap undoBitmap() {
        // Example: with snapshots [A, B, C], C moves to the bitmap redo list, one path is undone,
        // and the result of duplicateBitmap on B is returned. With one snapshot or none, it
        // returns null and changes nothing.
        Bitmap bmp = null;

        if (canUndoBitmap()) {

            Bitmap bmpLast = mStackBitmap.remove(mStackBitmap.size() - 1);
            mRedoStackBitmap.add(bmpLast);

            undo();

            // Returns a duplicate rather than the stored snapshot, and B stays on the stack as the
            // current image.
            bmp = BitMapUtils.duplicateBitmap(mStackBitmap.get(mStackBitmap.size() - 1));
        }
        return bmp;
    }

    /**
     * redoBitmap
     */
    public Bitmap redoBitmap() {
        // The mirror of undoBitmap: the latest redo snapshot becomes current again, one path is
        // redone, and a duplicate is returned; it returns null when the bitmap redo list is empty.
        Bitmap bmp = null;

        if (canRedoBitmap()) {

            Bitmap bmpRedo = mRedoStackBitmap.remove(mRedoStackBitmap.size() - 1);

            mStackBitmap.add(bmpRedo);

            bmp = BitMapUtils.duplicateBitmap(bmpRedo);

            redo();
        }
        return bmp;
    }

    protected boolean canUndoBitmap() {
        // More than one, because the bottom snapshot is the baseline that undo goes back to.
        return mStackBitmap.size() > 1;
    }

    protected boolean canRedoBitmap() {
        return mRedoStackBitmap.size() > 0;
    }

    /**
     * Moves the newest path onto the redo stack. Calls that fail canUndo, such as an empty list or
     * the undo limit being reached, do nothing.
     */
    protected void undo() {
        if (canUndo()) {
            SerPath sp = mSerPaths.get(mSerPaths.size() - 1);
            mRedoStack.add(sp);

            mSerPaths.remove(mSerPaths.size() - 1);

            mUndoCount++;
        }
    }

    protected void redo() {
        if (canRedo()) {
            SerPath sp = mRedoStack.get(mRedoStack.size() - 1);
            mSerPaths.add(sp);

            mRedoStack.remove(mRedoStack.size() - 1);

            // Redo undoes one step of the counter, so undo and redo can alternate without hitting
            // the limit.
            mUndoCount--;

        }
    }

    protected boolean canUndo(){
        // Example: with the limit at 10, after 10 undos in a row an 11th is refused until
        // pushStack, a redo or clearUndo lowers mUndoCount.
        return (0 < mSerPaths.size()) && (mUndoCount < mUndoStackSize);
    }

    protected boolean canRedo(){
        return 0 < mRedoStack.size();
    }

    protected void clearUndo() {
        mUndoCount = 0;
    }

    protected void clearRedo() {
        mRedoStack.clear();
    }

    @Override
    public String toString() {
        return "canUndo" + canUndo();
    }


    /**
     * Builds a drawable Path from the points according to the pen shape. A CURV path with fewer
     * than 3 points gives an empty Path. LINE uses only the first and last points. Any other shape
     * gives an empty Path.
     */
    protected Path transferPath(SerPath sp) {
        Path endPath = new Path();

        if (WkPaintView.PEN_SHAPE.CURV == sp.getPenShape()) {
            Path bezirPath = new Path();

            int size = sp.mPoints.size();
            if (size < 3) {
                return bezirPath;
            }
            float StartX = sp.mPoints.get(0).x;
            float StartY = sp.mPoints.get(0).y;
            bezirPath.moveTo(StartX, StartY);

            float lastFarX = StartX;
            float lastFarY = StartY;
            // Each inner point is the control point of a quadratic curve that ends halfway to the
            // next point. Example: (0,0),(10,0),(10,10),(20,10) gives moveTo(0,0),
            // quadTo(0,0,5,0), quadTo(10,0,10,5), then lineTo(20,10).
            for (int i = 1; i < size - 1; i++)   /* 比較線點, 線點之間附加一貝茲二次曲線之控制點, 且控制點與線點相與取平均值以求平滑*/
            {

                SerPoint spLine1 = sp.mPoints.get(i);

                float ctrlX = (spLine1.x + lastFarX) / 2;
                float ctrlY = (spLine1.y + lastFarY) / 2;
                bezirPath.quadTo(lastFarX, lastFarY, ctrlX, ctrlY);
                lastFarX = spLine1.x;
                lastFarY = spLine1.y;
            }

            {
                // The last point is reached with a straight segment from the last midpoint, so the
                // last inner point only steers the final curve.
                SerPoint spLine1 = sp.mPoints.get(size - 1);
                bezirPath.lineTo(spLine1.x, spLine1.y);
            }
            return bezirPath;

        } else
        if (WkPaintView.PEN_SHAPE.LINE == sp.getPenShape()) {
            Log.i(TAG, "WkPaintView.PEN_SHAPE.LINE == sp.getPenShape()");

            // Every intermediate point is ignored; only the first and last points are joined.
            SerPoint serPointStart = sp.mPoints.get(0);
            SerPoint serPointEnd = sp.mPoints.get(sp.mPoints.size() - 1);
            Path pointPath = new Path();

            pointPath.moveTo(serPointStart.x, serPointStart.y);
            pointPath.lineTo(serPointEnd.x, serPointEnd.y);

            return pointPath;
        }
        return endPath;
    }

    /**
     * Canvas座标转换暂存,
     *
     */
    protected void transfer() {
        // Rebuilds the pen tool of every path from its pen properties and points. It needs the
        // view set and at least one point in each path, because non-curve shapes read the first
        // and last points directly.
        long timeTransferStart = System.currentTimeMillis();

        if (DEBUG) {
            Log.i(TAG, "mSerPaths.size() = " + mSerPaths.size());
        }

        for (SerPath sp : mSerPaths) {

            // The tool from createNewPen is cast to Shapable below, so every pen the view creates
            // must support path or endpoint setting.
            ToolInterface toolRect = mWkPaintView.createNewPen(sp.getPenProp());

            if (WkPaintView.PEN_SHAPE.CURV == sp.getPenProp().getShape()) {

                Path pointPath = transferPath(sp);
                ((Shapable) toolRect).setPath(pointPath);
            } else {
                float srcX = sp.mPoints.get(0).x;
                float srcY = sp.mPoints.get(0).y;
                float lastX = sp.mPoints.get(sp.mPoints.size() - 1).x;
                float lastY = sp.mPoints.get(sp.mPoints.size() - 1).y;

                ((Shapable) toolRect).setFirstLastPoint(srcX, srcY,
                        lastX, lastY);
            }
            sp.mPenTool = toolRect; /* 引用之  */
        }
        if (DEBUG) {
            long timeTransferStop = System.currentTimeMillis();
            Log.i(TAG, "transfer time = " + (timeTransferStop - timeTransferStart));
        }
    }



    /**
     * Keeps the paths not marked DELETE and resets them to ADD. It then sets the header status to
     * DELETE, which savePathsSmart checks to force a full rewrite of the file.
     */
    protected synchronized void updateDelete() {
        ArrayList<SerPath> arrayPathAry = new ArrayList<SerPath>();

        for (SerPath serPath : mSerPaths) {
            if (serPath.mStatus != PATH_STATUS.DELETE) {
                serPath.mStatus = PATH_STATUS.ADD;
                arrayPathAry.add(serPath);
            }
        }
        mSerPaths = arrayPathAry;

        mPathsHeader.mPathsStatus = PATH_STATUS.DELETE;

        if (DEBUG) {
            Log.i(TAG, "updateDelete");
        }

        // The undo and redo history is dropped, so a later redo cannot bring back paths into a
        // list that has been rebuilt.
        clearUndo();
        clearRedo();
    }

    /**
     * Turns selected paths back to NOMAL and drops the undo and redo history.
     */
    protected synchronized void updateSelect() {
        for (SerPath serPath : mSerPaths) {
            if (serPath.mStatus == PATH_STATUS.SELECT) {
                serPath.mStatus = PATH_STATUS.NOMAL;
            }
        }
        if (DEBUG) {
            Log.i(TAG, "updateSelect");
        }

        clearUndo();
        clearRedo();
    }


    /**
     * Every MOVE path goes back to ADD even when the offset is zero; a zero offset only skips the
     * point changes, which is how removeInvalidStatus clears the flag.
     */
    protected void updateMove(float offsetX, float offsetY) {

        for (SerPath serPath : mSerPaths) {
            if (serPath.mStatus == PATH_STATUS.MOVE) {
                serPath.mStatus = PATH_STATUS.ADD;
                if ((0 == offsetX) && (0 == offsetY)) {
                    continue;
                }
                for (SerPoint serPoint : serPath.mPoints) {
                    serPoint.x += offsetX;
                    serPoint.y += offsetY;
                }
                // The pen tool's existing Path is shifted in place, so the tool must already
                // exist, set by lineEnd or transfer.
                ToolInterface toolRect = serPath.mPenTool;
                ((Shapable) toolRect).getPath().offset(offsetX, offsetY);

                serPath.mPenTool = toolRect;
            }
        }

        clearUndo();
        clearRedo();

        if (DEBUG) {
            Log.i(TAG, "updateMove");
        }
    }


    protected void updateRotate(float centerX, float centerY, double angle) {

        // The angle is negated before use, so the turn is applied in the opposite direction to the
        // value passed in.
        angle = -angle;
        for (SerPath serPath : mSerPaths) {
            if (serPath.mStatus == PATH_STATUS.ROTATE) {
                serPath.mStatus = PATH_STATUS.ADD;
                if (0 == angle) {
                    continue;
                }
                for (SerPoint sp : serPath.mPoints) {

                    float orignX = sp.x;
                    float orignY = sp.y;

                    double arc = (float) Math.toRadians(angle);

                    // Standard rotation about the center. Example: center (0,0) and angle 90 give
                    // arc -π/2, so the point (1,0) moves to (0,1).
                    float newX = (float) (Math.cos(arc) * (orignX - centerX) +
                            Math.sin(arc) * (orignY - centerY) + centerX);

                    float newY = (float) (-Math.sin(arc) * (orignX - centerX) +
                            Math.cos(arc) * (orignY - centerY) + centerY);

                    sp.x = newX;
                    sp.y = newY;
                }

                // Unlike updateMove, the Path is rebuilt from the rotated points and set on the
                // existing tool.
                Path rectRotate = transferPath(serPath);

                ToolInterface toolRect = serPath.mPenTool;
                ((Shapable) toolRect).setPath(rectRotate);

                serPath.mPenTool = toolRect;
            }
        }
        clearUndo();
        clearRedo();

        if (DEBUG) {
            Log.i(TAG, "updateRoate");
        }
    }


    /**
     * Returns a transformed clone: each point becomes point × factor + offset, with oldx and oldy
     * as offsets and newx and newy as scale factors. The pen size is scaled by the average factor
     * and truncated, so size 4 with factors 2 and 1 becomes 6. If cloning fails, a fresh SerPath
     * is transformed instead.
     */
    public static SerPath pathScale(SerPath serPath, float oldx, float oldy, float newx, float newy) {

        SerPath serPathNew = new SerPath();
        try {
            serPathNew = (SerPath)serPath.clone();


        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }


        for (SerPoint sp : serPathNew.mPoints) {
            float x = sp.x;
            float y = sp.y;
            sp.x = x * newx + oldx;
            sp.y = y * newy + oldy;
        }

        // The pen tool is cleared, so the result needs transfer before it can be drawn.
        serPathNew.mPenTool = null;
        serPathNew.setPenSize((int) (serPathNew.getPenSize() * ((newx + newy) / 2.0f)));
        return serPathNew;
    }

    /**
     * Same as above, but the pen size uses its own factor; size 5 with scaleSize 0.5 gives 2 after
     * truncation.
     */
    public static SerPath pathScale(SerPath serPath, float oldx, float oldy, float newx, float newy, float scaleSize) {

        SerPath serPathNew = new SerPath();
        try {
            serPathNew = (SerPath)serPath.clone();


        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }


        for (SerPoint sp : serPathNew.mPoints) {
            float x = sp.x;
            float y = sp.y;
            sp.x = x * newx + oldx;
            sp.y = y * newy + oldy;
        }

        serPathNew.mPenTool = null;
        serPathNew.setPenSize((int) (serPathNew.getPenSize() * scaleSize));
        return serPathNew;
    }

    /**
     * Scales every path in place, with the same formula as pathScale. The pen size uses only newx,
     * and each pen tool is cleared, so transfer must run before drawing. Zero for both factors
     * skips the points but still marks the path ADD.
     */
    public void pathsScale(float oldx, float oldy, float newx, float newy) {

        for (SerPath serPath : this.mSerPaths) {
            serPath.mStatus = PATH_STATUS.ADD;
            if ((0 == newx) && (0 == newy)) {
                continue;
            }
            for (SerPoint sp : serPath.mPoints) {
                float x = sp.x;
                float y = sp.y;
                sp.x = x * newx + oldx;
                sp.y = y * newy + oldy;
            }
            serPath.mPenTool = null;
            serPath.setPenSize((int) (serPath.getPenSize() * newx));
        }
        clearUndo();
        clearRedo();

        if (DEBUG) {
            Log.i(TAG, "pathsScale");
        }
    }

    /**
     * Scales SCALE-flagged paths about the center. Example: center (100,100) and factors 2,2 move
     * the point (110,90) to (120,80). Zero for both factors only clears the flag, which
     * removeInvalidStatus relies on.
     */
    protected void updateScale(float centerX, float centerY, float newx, float newy) {

        for (SerPath serPath : mSerPaths) {
            if (serPath.mStatus == PATH_STATUS.SCALE) {
                serPath.mStatus = PATH_STATUS.ADD;
                if ((0 == newx) && (0 == newy)) {
                    continue;
                }
                for (SerPoint sp : serPath.mPoints) {
                    float x = sp.x;
                    float y = sp.y;
                    sp.x = (x - centerX) * newx + centerX;
                    sp.y = (y - centerY) * newy + centerY;
                }
                Path rectRotate = transferPath(serPath);

                ToolInterface toolRect = serPath.mPenTool;
                ((Shapable) toolRect).setPath(rectRotate);

                serPath.mPenTool = toolRect;
            }
        }
        clearUndo();
        clearRedo();

        if (DEBUG) {
            Log.i(TAG, "updateScale");
        }
    }

    /**
     * The inverse of transformPoint, and scale must not be zero. Example: with scale 2 and offset
     * (10,20), transformPoint maps (10,20) to (30,60) and this maps it back.
     */
    protected static void inverseTransformPoint(SerPoint sp, float offsetX, float offsetY, float scale) {
        float x = sp.x;
        float y = sp.y;
        sp.x = x / scale - offsetX / scale;
        sp.y = y / scale - offsetY / scale;
    }

    protected static void transformPoint(SerPoint sp, float offsetX, float offsetY, float scale) {
        float x = sp.x;
        float y = sp.y;
        sp.x = x * scale + offsetX;
        sp.y = y * scale + offsetY;
    }

    /**
     * Reads only the translation and the x scale from the matrix, so any y scale, skew or rotation
     * is ignored. An identity-like matrix returns early.
     */
    private void inverTransformPointsOfPath(SerPath serPath, Matrix matrix) {

        float[] values = new float[9];
        matrix.getValues(values);
        float offsetX = values[Matrix.MTRANS_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scale = values[Matrix.MSCALE_X];
        if ((1.0f == scale) && (0 == offsetX) && (0 == offsetY)) {  /*没有Transform */
            return;
        } else {

            for (SerPoint sp : serPath.mPoints) {

                inverseTransformPoint(sp, offsetX, offsetY, scale);
            }
        }
    }

    /**
     * Same matrix reading as the inverse helper, applied in the forward direction to each point in
     * place.
     */
    public static void transformPointsOfPath(SerPath serPath, Matrix matrix) {

        float[] values = new float[9];
        matrix.getValues(values);
        float offsetX = values[Matrix.MTRANS_X];
        float offsetY = values[Matrix.MTRANS_Y];
        float scale = values[Matrix.MSCALE_X];
        if ((1.0f == scale) && (0 == offsetX) && (0 == offsetY)) {  /*没有Transform */
            return;
        } else {

            for (SerPoint sp : serPath.mPoints) {

                transformPoint(sp, offsetX, offsetY, scale);
            }
        }
    }

    /**
     * Like updateScale, but it applies to every path whatever its status, so every path must
     * already have a pen tool.
     */
    protected void updateScaleForce(float centerX, float centerY, float newx, float newy) {

        for (SerPath serPath : mSerPaths) {
            serPath.mStatus = PATH_STATUS.ADD;
            if ((0 == newx) && (0 == newy)) {
                continue;
            }
            for (SerPoint sp : serPath.mPoints) {
                float x = sp.x;
                float y = sp.y;
                sp.x = (x - centerX) * newx + centerX;
                sp.y = (y - centerY) * newy + centerY;
            }
            Path rectRotate = transferPath(serPath);

            ToolInterface toolRect = serPath.mPenTool;
            ((Shapable) toolRect).setPath(rectRotate);

            serPath.mPenTool = toolRect;
        }
        clearUndo();
        clearRedo();

        if (DEBUG) {
            Log.i(TAG, "updateRoate");
        }
    }

    /**
     * mSerPaths gets a new list rather than being cleared, and mPathIdIndex is kept, so ids keep
     * increasing after a clean.
     */
    public void clean() {
        mSerPaths = new ArrayList<SerPath>();
        mRedoStack.clear();
        mStackBitmap.clear();
        mRedoStackBitmap.clear();

        mUndoCount = 0;
    }

    /**
     * 将清除本地记录的Path, 清除本地paths存储的文件.
     */
    public void clean(String pathname) {
        // Whether the delete succeeds is not checked; the in-memory data is cleared anyway.
        File fileSerPaths = new File(pathname);
        if (fileSerPaths.exists()) {
            fileSerPaths.delete();
        }
        clean();
    }

    /**
     * 除去不正确的状态
     */
    protected void removeInvalidStatus() {

        // When the view is in the middle of a rotate, scale or move, a zero-valued update turns
        // the flagged paths back to ADD before saving. That also clears undo and redo; with no
        // view set, nothing happens.
        if (mWkPaintView != null) {
            switch (mWkPaintView.mStateMachine) {
                case WkPaintView.STATE_ROTATE:
                    updateRotate(0, 0, 0);
                    break;
                case WkPaintView.STATE_SCALE:
                    updateScale(0, 0, 0, 0);
                    break;
                case WkPaintView.STATE_MOVE:
                    updateMove(0, 0);
                    break;
            }
        }
    }

    public void saveSvg(String pathSvg) {
        new SVGBuilder();
    }

    public void saveSvgEncrypt(String pathSvg, boolean encrypt) {
        new SVGBuilder();
    }

    public String toSvgString() {
        new SVGBuilder();
        return null;
    }

    /**
     * Error messages are printed, not thrown, so a caller cannot tell that saving failed.
     */
    public void savePaths(String filename) {
        long timeSerializeStart = 0;
        long timeSerializeStop = 0;

        if (DEBUG) {
            timeSerializeStart = System.currentTimeMillis();
        }
        removeInvalidStatus();
        File fileSerPaths = new File(filename);
        // The file is deleted first because a RandomAccessFile opened in "rw" mode does not
        // truncate, and a shorter write would leave old bytes at the end.
        if (fileSerPaths.exists()) {
            fileSerPaths.delete();
        }
        mPathsHeader.mPathsStatus = PATH_STATUS.ADD;
        /*设置状态*/
        Iterator<SerPath> iterator = mSerPaths.iterator();
        while (iterator.hasNext()) {
            SerPath sp = iterator.next();
            sp.mStatus = PATH_STATUS.ADD;
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filename, "rw");
            serialize(raf);
        } catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        } catch (IOException ioe) {
            System.out.println("Error while writing to file" + ioe);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (DEBUG) {
            timeSerializeStop = System.currentTimeMillis();
            Log.i(TAG, "paths size: " + mSerPaths.size());
            Log.i(TAG, "serialize time: " + (timeSerializeStop - timeSerializeStart));
        }
    }

    private void savePathsSmart(String filename) {
        long timeSerializeStart = 0;
        long timeSerializeStop = 0;

        if (DEBUG) {
            timeSerializeStart = System.currentTimeMillis();
        }
        removeInvalidStatus();
        // A full rewrite happens only when the format version changed or a delete occurred;
        // otherwise the existing file is opened and written again from its start.
        if ((PathFileHeader.mTheLastFormatVersion != PathFileHeader.mFormatVersion) ||
                (PATH_STATUS.DELETE == mPathsHeader.mPathsStatus)) {
            File fileSerPaths = new File(filename);
            if (fileSerPaths.exists()) {
                fileSerPaths.delete();
            }
            mPathsHeader.mPathsStatus = PATH_STATUS.ADD;
            /*设置状态*/
            Iterator<SerPath> iterator = mSerPaths.iterator();
            while (iterator.hasNext()) {
                SerPath sp = iterator.next();
                sp.mStatus = PATH_STATUS.ADD;
            }
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filename, "rw");
            serialize(raf);
        } catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        } catch (IOException ioe) {
            System.out.println("Error while writing to file" + ioe);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (DEBUG) {
            timeSerializeStop = System.currentTimeMillis();
            Log.i(TAG, "paths size: " + mSerPaths.size());
            Log.i(TAG, "serialize time: " + (timeSerializeStop - timeSerializeStart));
        }
    }

    /**
     * Never returns null: a missing file, a read error or an unreadable file header gives an empty
     * PathInfo, which looks the same as an empty drawing.
     */
    public static PathInfo loadPaths(String filename) {
        long timeDeserializeStart = 0;
        long timeDeserializeStop = 0;
        if (DEBUG) {
            timeDeserializeStart = System.currentTimeMillis();
        }
        PathInfo pathInfo = null;
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream(filename);  //Load
            dis = new DataInputStream(fis);
            pathInfo = deserialize(dis);
        } catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        } catch (IOException ioe) {
            System.out.println("Error while writing to file" + ioe);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                System.out.println("Error while closing streams" + e);
            }
        }

        if (null == pathInfo) {
            pathInfo = new PathInfo();
        }
        if (DEBUG) {
            timeDeserializeStop = System.currentTimeMillis();
            Log.i(TAG, "paths size: " + pathInfo.mSerPaths.size());
            Log.i(TAG, "deserialize time: " + (timeDeserializeStop - timeDeserializeStart));
        }
        return pathInfo;
    }

    /**
     * Writes the file header, then the paths header, then each path, in the order deserialize
     * reads them. It needs the view set for the size fields.
     */
    private void serialize(RandomAccessFile out) throws IOException {
        int size;

        ArrayList<SerPath> paths = this.mSerPaths;

        size = paths.size();

        // mFormatVersion is static, so this affects every instance and decides whether a later
        // savePathsSmart does a full rewrite.
        PathFileHeader.mFormatVersion = PathFileHeader.mTheLastFormatVersion;
        this.mPathFileHeader.mSize = size;

        //header
        this.mPathFileHeader.serialize(out);

        // The header's own status is reset to NOMAL, while the separate mPathsStatus field is what
        // gets passed for writing.
        mPathsHeader.mPathsStatus = PATH_STATUS.NOMAL;
        mPathsHeader.setViewWidth(mWkPaintView.getWidth());
        mPathsHeader.setViewHeight(mWkPaintView.getHeight());
        mPathsHeader.serialize(out, size, mPathsStatus);

        for (int i = 0; i < size; i++) {
            paths.get(i).serialize(out);
        }
    }

    private static PathInfo deserialize(DataInputStream in) throws IOException {
        PathFileHeader pathFileHeader = new PathFileHeader();
        PathsHeader pathsHeader = new PathsHeader();

        ArrayList<SerPath> paths = new ArrayList<SerPath>();

        // A null file header ends loading with null, which the callers replace with an empty
        // PathInfo.
        pathFileHeader = PathFileHeader.deserialize(in);
        if (pathFileHeader == null) {
            return null;
        }

        pathsHeader = PathsHeader.deserialize(in);
        // The path count comes from the paths header, not from the file header's mSize.
        int size = pathsHeader.mPathsCount;

        for (int i = 0; i < size; i++) {
            paths.add(SerPath.deserialize(in));
        }

        PathInfo pathInfo = new PathInfo(pathFileHeader, pathsHeader, paths);
        int pathIdIndex = 0;
        if (size > 0) {
            // The counter continues from the last path's id, not from the largest one. Example:
            // ids 0 to 4 give 5, and an empty file gives 0.
            pathIdIndex = paths.get(size - 1).getID();
            pathIdIndex += 1;
        }
        pathInfo.mPathIdIndex = pathIdIndex;
        if (DEBUG) {
            Log.i(TAG, "PathIdIndex = " + pathInfo.mPathIdIndex);
        }
        return pathInfo;
    }

    /**
     * Same fallback as loadPaths: any read failure returns an empty PathInfo.
     */
    public static PathInfo loadBlob(byte []blob) {
        long timeDeserializeStart = 0;
        if (DEBUG) {
            timeDeserializeStart = System.currentTimeMillis();
        }
        PathInfo pathInfo = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(blob);
            dis = new DataInputStream(bais);

            pathInfo = deserialize(dis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
                System.out.println("Error while closing streams" + e);
            }
        }

        if (null == pathInfo) {
            pathInfo = new PathInfo();
        }

        return pathInfo;
    }

    /**
     * Same layout as serialize but written to memory. Unlike serialize, it does not reset the
     * header status, and I/O errors are thrown. The view must be set.
     */
    public byte[] saveBlob() throws IOException {
        int size;

        ArrayList<SerPath> paths = this.mSerPaths;

        size = paths.size();
        // The count is taken before this call, which only changes statuses and points, not the
        // number of paths.
        removeInvalidStatus();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        PathFileHeader.mFormatVersion = PathFileHeader.mTheLastFormatVersion;
        this.mPathFileHeader.mSize = size;

        //header
        this.mPathFileHeader.serialize(dos);

        mPathsHeader.setViewWidth(mWkPaintView.getWidth());
        mPathsHeader.setViewHeight(mWkPaintView.getHeight());
        mPathsHeader.serialize(dos, size, mPathsStatus);

        for (int i = 0; i < size; i++) {
            paths.get(i).serialize(dos);
        }

        return baos.toByteArray();
    }

    /**
     * Serializes clones of the selected paths, with each point shifted by (-beginX, -beginY).
     * Example: (150,80) with begin (100,50) is written as (50,30). The view size in the header is
     * not refreshed here, and NOMAL is written as the status.
     */
    public byte[] saveBlobSelect(float beginX, float beginY) throws IOException {
        ArrayList<SerPath> pathsAll = this.mSerPaths;
        ArrayList<SerPath> paths = new ArrayList<SerPath>();
        for (SerPath serPath : pathsAll) {
            if (serPath.mStatus == PATH_STATUS.SELECT) {
                SerPath serPathClone = null;
                try {
                    serPathClone = (SerPath)(serPath.clone());
                    paths.add(serPathClone);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

            }
        }
        int size = paths.size();
        removeInvalidStatus();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        PathFileHeader.mFormatVersion = PathFileHeader.mTheLastFormatVersion;
        this.mPathFileHeader.mSize = size;

        //header
        this.mPathFileHeader.serialize(dos);
        mPathsHeader.serialize(dos, size, PATH_STATUS.NOMAL);

        for (int i = 0; i < size; i++) {
            for (int j = 0; j < paths.get(i).mPoints.size(); j++) {
                paths.get(i).mPoints.get(j).x = paths.get(i).mPoints.get(j).x - beginX;
                paths.get(i).mPoints.get(j).y = paths.get(i).mPoints.get(j).y - beginY;
            }
            paths.get(i).serialize(dos);
        }

        return baos.toByteArray();
    }
}
