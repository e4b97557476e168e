/*
 * Stores one drawn stroke as a list of pressure points plus pen properties, an ID and an edit
 * status. A point whose pressure equals START_NEW_TRACK_VAR separates tracks within the stroke.
 * extractSerpaths splits the list at those markers, and computeBounds turns each piece into a
 * smoothed Android Path through transferPath to measure it. transferPathToStringPlain writes the
 * same quadratic smoothing as path text, while pressure-aware SVG output is handed to a parser
 * from SerPathParserFactory. Binary persistence writes a 52-byte header and then 12 bytes per
 * point. The RandomAccessFile variant uses mStatus to skip or overwrite a record already in the
 * file at the current position.
 */
package com.melretro.wkpaintview.view;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.melretro.wkpaintview.interfaces.ToolInterface;
import com.melretro.wkpaintview.painttools.PenProp;
import com.melretro.wkpaintview.parser.SerPathParserFactory;
import com.melretro.wkpaintview.utils.PaintViewMath;
import com.melretro.wkpaintview.view.PathsHeader.PATH_STATUS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SerPath implements Cloneable {

    private static final String TAG = "SerPath";
    /**
     * Enables the Log.i traces in the serialize and deserialize methods; it is a mutable static
     * shared by every instance.
     */
    public static boolean DEBUG = false;

    /**
     * Points in drawing order, including track markers; setPath and the list constructor keep the
     * caller's list itself, so later changes to that list show up here.
     */
    public ArrayList<SerPoint> mPoints;
    private PenProp mPenProp;

    // Path ID
    int mID;
    /**
     * Holds a PATH_STATUS value; the RandomAccessFile serialize uses it to decide whether to skip,
     * rewrite or ignore this record.
     */
    int mStatus;

    //对应的Tool
    ToolInterface mPenTool;


    /**
     * Zero bytes written after the ten 4-byte header fields and skipped on read, so header plus
     * padding take 4 * 10 + 12 = 52 bytes.
     */
    private static final int RESERVED_BYTES = 12;
    /**
     * Compared with exact float equality against a point's pressure only, so any recorded point
     * whose pressure equals it is treated as a track marker too.
     */
    public final static float START_NEW_TRACK_VAR = 2.0160816f;

    public SerPath() {
        // -1 means no ID has been set through setID or deserialize yet.
        mID = -1;
        mStatus = PATH_STATUS.NOMAL;
        mPoints = new ArrayList<SerPoint>();
        mPenProp = new PenProp();
        mPenTool = null;
    }

    public SerPath(ArrayList<SerPoint> points) {
        mID = -1;
        mStatus = PATH_STATUS.NOMAL;
        mPoints = points;
        mPenProp = new PenProp();
        mPenTool = null;
    }

    public void setPath(ArrayList<SerPoint> points) {
        mPoints = points;
    }

    /**
     * Stores a clone so the caller can reuse or change its SerPoint without altering the path. If
     * cloning fails nothing is added, but the unchanged count is still returned.
     */
    public int addPoint(SerPoint point) {
        try {
            mPoints.add((SerPoint) point.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return mPoints.size();
    }

    public void endNewTrack() {
        Log.i(TAG, "end new track");
        // The marker carries the sentinel in x, y and pressure, although extractSerpaths, hashCode
        // and transferPathToStringPlain test only pressure.
        SerPoint p = new SerPoint(START_NEW_TRACK_VAR, START_NEW_TRACK_VAR, START_NEW_TRACK_VAR);
        try {
            mPoints.add((SerPoint) p.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures each track separately, so markers, whose coordinates are the sentinel value, never
     * enter a Path and stretch the bounds.
     */
    public RectF computeBounds() {
        ArrayList<SerPath> totalSerPaths = SerPath.extractSerpaths(this);
        RectF bounds = new RectF();
        for (SerPath serpath : totalSerPaths) {

            Path path = this.transferPath(serpath);

            RectF rectF = new RectF();
            path.computeBounds(rectF, false);
            // RectF.union ignores an empty rectangle and adopts the first non-empty one, so tracks
            // shorter than three points, which give an empty Path, do not pull the bounds to the
            // origin.
            bounds.union(rectF);
        }
        return bounds;
    }

    /**
     * The control point of each curve is the previous point, and the curve ends at the midpoint
     * between it and the current point; a straight line then reaches the last point. For (0,0),
     * (10,0), (10,10) this gives moveTo(0,0), quadTo(0,0, 5,0), lineTo(10,10). Fewer than three
     * points yield an empty Path.
     */
    protected Path transferPath(SerPath serpath) {
        Path path = new Path();
        int size = serpath.mPoints.size();
        if (size < 3)
            return path;
        SerPoint point0 = serpath.mPoints.get(0);
        path.moveTo(point0.x, point0.y);
        float x0 = point0.x, y0 = point0.y, new_x, new_y;
        for (int i = 1; i < size - 1; i++) {
            // previous point is the control point, the midpoint is the end point
            SerPoint point = serpath.mPoints.get(i);
            new_x = (x0 + point.x) / 2;
            new_y = (y0 + point.y) / 2;

            path.quadTo(x0, y0, new_x, new_y);
            x0 = point.x;
            y0 = point.y;
        }
        SerPoint pointend = serpath.mPoints.get(size - 1);
        path.lineTo(pointend.x, pointend.y);
        return path;
    }

    /**
     * Splits the path into sub-paths at the track break points.
     * The point following a break point is skipped.
     *
     * @param serpath
     * @return
     */
    protected static ArrayList<SerPath> extractSerpaths(SerPath serpath) {
        // Only a track followed by a marker is added to the result. Points after the last marker
        // stay in tempSerPath and are not returned, so a path with no marker yields an empty list.
        ArrayList<SerPath> totalSerPaths = new ArrayList<SerPath>();
        SerPath tempSerPath = new SerPath();
        try {
            // Each track is a clone, so it keeps the pen properties, ID and status. Clearing then
            // touches only the copy, because clone gives the copy its own point list.
            tempSerPath = (SerPath) serpath.clone();
            tempSerPath.mPoints.clear();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        for (int i = 0; i < serpath.mPoints.size(); i++) {
            SerPoint tempPoint = serpath.mPoints.get(i);
            // On a marker the index steps past it, so the marker itself is never copied. The point
            // right after it becomes the first point of the next track, even if that point is
            // another marker.
            if (tempPoint.pressure == START_NEW_TRACK_VAR) {
                i++;
                try {
                    totalSerPaths.add((SerPath) tempSerPath.clone());
                    tempSerPath = (SerPath) serpath.clone();
                    tempSerPath.mPoints.clear();

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

            }
            // A marker in the last position leaves no following point, so the loop stops here.
            if (i >= serpath.mPoints.size()) {
                break;
            }
            tempSerPath.addPoint(serpath.mPoints.get(i));
        }
        return totalSerPaths;
    }

    private void transferPathToStringPressure(SerPath serpath, XmlSerializer xmlSerializer) {
        // The factory picks a parser from this path, and that parser writes the pressure-sensitive
        // SVG output straight into the serializer.
        SerPathParserFactory.getInstance(serpath).toSvg(serpath, xmlSerializer);
    }

    /**
     * Builds a variable-width outline as SVG path-data strings, one closed shape per segment. Each
     * shape is an M command plus four cubic C commands: out along one side, across the end, back
     * along the other side and across the start. Offsets are half the pen size times pressure,
     * applied perpendicular to the segment. Fewer than three points return an empty list.
     */
    private ArrayList<String> drawFountainPenWithCubicBezier_bak(SerPath serpath, Matrix matrix) {
        ArrayList<String> bufferList = new ArrayList<String>();
        Path path = new Path();
        int size = serpath.mPoints.size();
        if (size < 3)
            return bufferList;
        path.rewind();
        float weight = this.getPenSize();
        // start point of the current segment
        float x0 = serpath.mPoints.get(0).x * 1.0f + 0.0f + 0.1f;
        float y0 = serpath.mPoints.get(0).y * 1.0f + 0.0f;
        float pressure_start = serpath.mPoints.get(0).pressure;
        // control point of the current segment
        float x1 = serpath.mPoints.get(1).x * 1.0f + 0.0f + 0.1f;
        float y1 = serpath.mPoints.get(1).y * 1.0f + 0.0f;
        float pressure_old = serpath.mPoints.get(1).pressure;

        float dx = x1 - x0;
        float dy = y1 - y0;
        // ratio is twice the segment length, and the added 0.0001 keeps it above zero when two
        // points coincide, so the offsets become 0 instead of NaN. From (0,0) to (10,0) with pen
        // size 4 and pressure 1, ratio is 20, hx0 = 2, hy0 = 0 and the start offset (hy0, hx1) is
        // (0, -2).
        float ratio = (float) Math.sqrt(dx * dx + dy * dy + 0.0001f) * 2.0f;
        // width offsets at the start of the segment
        float hx0 = dx / ratio * weight * pressure_start;
        float hy0 = pressure_start * (dy / ratio * weight);
        float hx1 = -hx0;

        StringBuffer sBuffer;
        for (int i = 2; i < serpath.mPoints.size() - 1; i++) {
            float x2 = serpath.mPoints.get(i).x * 1.0f + 0.0f;
            float y2 = serpath.mPoints.get(i).y * 1.0f + 0.0f;
            float pressure_new = serpath.mPoints.get(i).pressure;
            float w1 = (x1 + x2) / 2.0f;
            float w2 = (y1 + y2) / 2.0f;
            // Each segment runs from the previous end, starting at point 0, through point i-1 as
            // control to the midpoint of points i-1 and i. Its end width uses the average of those
            // two pressures.
            float wraw = (pressure_old + pressure_new) / 2.0f;
            float ex = x1 - w1;
            float ey = y1 - w2;
            // (ex, ey) is half the step from point i-1 to point i, so ratio again equals twice its
            // length, and nx, ny have magnitude half the pen size times the averaged pressure.
            ratio = (float) Math.sqrt(ex * ex + ey * ey + 0.0001f) * 2.0f;
            // width offsets at the end of the segment
            float nx = wraw * (ex / ratio * weight);
            float ny = wraw * (ey / ratio * weight);
            float nyNeg = -ny;

            sBuffer = new StringBuffer();
            path.rewind();
            // Start point moved perpendicular to the segment by the start offset; the fourth curve
            // returns here to close the shape.
            float move_x = x0 + hy0;
            float move_y = y0 + hx1;
            path.moveTo(move_x, move_y);
            sBuffer.append("M" + PaintViewMath.mathRound(move_x) + "," + PaintViewMath.mathRound(move_y));
            sBuffer.append(" ");

            // first edge up to the segment end
            float c1x1 = x1 + hy0;
            float c1y1 = y1 + hx1;
            float c1x2 = x1 + nyNeg;
            float c1y2 = y1 + nx;
            float c1x = w1 + nyNeg;
            float c1y = w2 + nx;
            path.cubicTo(c1x1, c1y1, c1x2, c1y2, c1x, c1y);
            sBuffer.append("C" + PaintViewMath.mathRound(c1x1) + "," + PaintViewMath.mathRound(c1y1) + ","
                    + PaintViewMath.mathRound(c1x2) + "," + PaintViewMath.mathRound(c1y2) + ","
                    + PaintViewMath.mathRound(c1x) + "," + PaintViewMath.mathRound(c1y));
            sBuffer.append(",");

            // cap at the segment end
            float c2x1 = c1x - nx;
            float c2y1 = c1y - ny;
            float c2x = w1 - nyNeg;
            float c2x2 = c2x - nx;
            float c2y = w2 - nx;
            float c2y2 = c2y - ny;
            path.cubicTo(c2x1, c2y1, c2x2, c2y2, c2x, c2y);
            sBuffer.append("C" + PaintViewMath.mathRound(c2x1) + "," + PaintViewMath.mathRound(c2y1) + ","
                    + PaintViewMath.mathRound(c2x2) + "," + PaintViewMath.mathRound(c2y2) + ","
                    + PaintViewMath.mathRound(c2x) + "," + PaintViewMath.mathRound(c2y));
            sBuffer.append(",");

            // second edge back to the segment start
            float c3x1 = x1 - nyNeg;
            float c3y1 = y1 - nx;
            float c3x2 = x1 - hy0;
            float c3y2 = y1 - hx1;
            float c3x = x0 - hy0;
            float c3y = y0 - hx1;
            path.cubicTo(c3x1, c3y1, c3x2, c3y2, c3x, c3y);
            sBuffer.append("C" + PaintViewMath.mathRound(c3x1) + "," + PaintViewMath.mathRound(c3y1) + ","
                    + PaintViewMath.mathRound(c3x2) + "," + PaintViewMath.mathRound(c3y2) + ","
                    + PaintViewMath.mathRound(c3x) + "," + PaintViewMath.mathRound(c3y));
            sBuffer.append(",");

            // cap at the segment start
            float c4x1 = c3x - hx0;
            float c4y1 = c3y - hy0;
            float c4x2 = move_x - hx0;
            float c4y2 = move_y - hy0;
            path.cubicTo(c4x1, c4y1, c4x2, c4y2, move_x, move_y);
            sBuffer.append("C" + PaintViewMath.mathRound(c4x1) + "," + PaintViewMath.mathRound(c4y1) + ","
                    + PaintViewMath.mathRound(c4x2) + "," + PaintViewMath.mathRound(c4y2) + ","
                    + PaintViewMath.mathRound(move_x) + "," + PaintViewMath.mathRound(move_y));

            bufferList.add(sBuffer.toString());

            // With these signs the next shape starts exactly where this shape's first edge ended,
            // at (c1x, c1y), so neighbouring outlines join without a gap.
            hx0 = -nx;
            hx1 = nx;
            x1 = x2;
            y1 = y2;
            x0 = w1;
            y0 = w2;
            pressure_old = pressure_new;
            hy0 = nyNeg;
        }

        // last segment ends at the last point
        int last = size - 1;
        float x2 = serpath.mPoints.get(last).x * 1.0f + 0.0f;
        float y2 = serpath.mPoints.get(last).y * 1.0f + 0.0f;
        float pressure_new = serpath.mPoints.get(last).pressure;
        float ex = x1 - x2;
        float ey = y1 - y2;
        ratio = (float) Math.sqrt(ex * ex + ey * ey + 0.0001f) * 2.0f;
        float nx = pressure_new * (ex / ratio * weight);
        float ny = pressure_new * (weight * (ey / ratio));
        float nyNeg = -ny;

        sBuffer = new StringBuffer();
        path.rewind();
        float move_x = x0 + hy0;
        float move_y = y0 + hx1;
        path.moveTo(move_x, move_y);
        sBuffer.append("M" + PaintViewMath.mathRound(move_x) + "," + PaintViewMath.mathRound(move_y));
        sBuffer.append(" ");

        float c1x1 = x1 + hy0;
        float c1y1 = y1 + hx1;
        float c1x2 = x1 + nyNeg;
        float c1y2 = y1 + nx;
        float c1x = x2 + nyNeg;
        float c1y = y2 + nx;
        path.cubicTo(c1x1, c1y1, c1x2, c1y2, c1x, c1y);
        sBuffer.append("C" + PaintViewMath.mathRound(c1x1) + "," + PaintViewMath.mathRound(c1y1) + ","
                + PaintViewMath.mathRound(c1x2) + "," + PaintViewMath.mathRound(c1y2) + ","
                + PaintViewMath.mathRound(c1x) + "," + PaintViewMath.mathRound(c1y));
        sBuffer.append(",");

        float c2x1 = c1x - nx;
        float c2y1 = c1y - ny;
        float c2x = x2 - nyNeg;
        float c2x2 = c2x - nx;
        float c2y = y2 - nx;
        float c2y2 = c2y - ny;
        path.cubicTo(c2x1, c2y1, c2x2, c2y2, c2x, c2y);
        sBuffer.append("C" + PaintViewMath.mathRound(c2x1) + "," + PaintViewMath.mathRound(c2y1) + ","
                + PaintViewMath.mathRound(c2x2) + "," + PaintViewMath.mathRound(c2y2) + ","
                + PaintViewMath.mathRound(c2x) + "," + PaintViewMath.mathRound(c2y));
        sBuffer.append(",");

        float c3x1 = x1 - nyNeg;
        float c3y1 = y1 - nx;
        float c3x2 = x1 - hy0;
        float c3y2 = y1 - hx1;
        float c3x = x0 - hy0;
        float c3y = y0 - hx1;
        path.cubicTo(c3x1, c3y1, c3x2, c3y2, c3x, c3y);
        sBuffer.append("C" + PaintViewMath.mathRound(c3x1) + "," + PaintViewMath.mathRound(c3y1) + ","
                + PaintViewMath.mathRound(c3x2) + "," + PaintViewMath.mathRound(c3y2) + ","
                + PaintViewMath.mathRound(c3x) + "," + PaintViewMath.mathRound(c3y));
        sBuffer.append(",");

        float c4x1 = c3x - hx0;
        float c4y1 = c3y - hy0;
        float c4x2 = move_x - hx0;
        float c4y2 = move_y - hy0;
        path.cubicTo(c4x1, c4y1, c4x2, c4y2, move_x, move_y);
        sBuffer.append("C" + PaintViewMath.mathRound(c4x1) + "," + PaintViewMath.mathRound(c4y1) + ","
                + PaintViewMath.mathRound(c4x2) + "," + PaintViewMath.mathRound(c4y2) + ","
                + PaintViewMath.mathRound(move_x) + "," + PaintViewMath.mathRound(move_y));

        bufferList.add(sBuffer.toString());
        return bufferList;
    }

    /**
     * Writes transferPath's moves, midpoint quadratics and final line as M, Q and L commands with
     * unrounded floats. For (0,0), (10,0), (10,10) it gives "M0.0,0.0
     * Q0.0,0.0,5.0,0.0,L10.0,10.0". Only a marker in the last position is dropped before the
     * three-point check; markers elsewhere are written as ordinary points.
     */
    private String transferPathToStringPlain(SerPath serpath) {
        StringBuffer stringBuffer = new StringBuffer();
        int size = serpath.mPoints.size();
        if (size > 0 && serpath.mPoints.get(size - 1).pressure == START_NEW_TRACK_VAR) {
            size--;
        }
        if (size < 3)
            return "";
        SerPoint point0 = serpath.mPoints.get(0);
        stringBuffer.append("M" + point0.x + "," + point0.y);
        stringBuffer.append(" ");
        float x0 = point0.x, y0 = point0.y, new_x, new_y;
        for (int i = 1; i < size - 1; i++) {
            // previous point is the control point, the midpoint is the end point
            SerPoint point = serpath.mPoints.get(i);
            new_x = (x0 + point.x) / 2;
            new_y = (y0 + point.y) / 2;

            stringBuffer.append("Q" + x0 + "," + y0 + "," + new_x + "," + new_y);

            x0 = point.x;
            y0 = point.y;
            stringBuffer.append(",");
        }
        SerPoint pointend = serpath.mPoints.get(size - 1);
        stringBuffer.append("L" + pointend.x + "," + pointend.y);
        return stringBuffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = transferPathToStringPlain(this);
        Log.e(TAG, "temp = " + temp);
        stringBuffer.append(temp);
        return stringBuffer.toString();
    }

    public void getPathStringPressure(XmlSerializer xmlSerializer) {
        transferPathToStringPressure(this, xmlSerializer);
    }

    public String getPathString() {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = transferPathToStringPlain(this);
        Log.e(TAG, "temp = " + temp);
        stringBuffer.append(temp);
        return stringBuffer.toString();
    }

    /**
     * The pen accessors read and write the PenProp held by this path, which setPenProp replaces
     * with its own copy.
     */
    public int getPenColor() {
        return mPenProp.getColor();
    }

    public void setPenColor(int color) {
        this.mPenProp.setColor(color);
    }

    public void setPenSize(float size) {
        this.mPenProp.setSize(size);
    }

    public float getPenSize() {
        return mPenProp.getSize();
    }

    public int getPenType() {
        return this.mPenProp.getType();
    }

    public int getPenShape() {
        return this.mPenProp.getShape();
    }

    public void setPenShape(int shape) {
        this.mPenProp.setShape(shape);
    }

    public void setPenType(int type) {
        this.mPenProp.setType(type);
    }

    public int getPenAlpha() {
        return this.mPenProp.getAlpha();
    }

    /**
     * Sets the alpha of the path.
     *
     * @param alpha alpha value
     */
    public void setPenAlpha(int alpha) {
        this.mPenProp.setAlpha(alpha);
    }

    /**
     * Clones the path, deep-copying the points and the pen properties.
     *
     * @return Object of the clone object
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the point list and pen properties are replaced
        // below; mPenTool stays shared, and mID and mStatus are copied as values.
        SerPath serpath = null;
        try {
            serpath = (SerPath) super.clone();
            // When mPoints is null no copy is made, so the clone shares mPenProp with this path.
            // If a copy fails, the exception is only printed and the clone can still share this
            // path's list or pen properties, so clearing the clone's points would also clear
            // these.
            if (this.mPoints != null)
                try {
                    serpath.mPoints = (ArrayList<SerPoint>) deepCopy(this.mPoints);
                    serpath.setPenProp((PenProp) this.mPenProp.clone());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
        } catch (CloneNotSupportedException e) {
        }
        return serpath;
    }

    /**
     * Copies by a Java serialization round trip through an in-memory byte array. Every element
     * must be Serializable, as SerPoint is, and the list's own class is recreated, which lets
     * clone cast the result to ArrayList.
     */
    public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);

        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        @SuppressWarnings("unchecked")
        List<T> dest = (List<T>) in.readObject();

        return dest;
    }

    /**
     * Layout: count, ID, status, pen type, max size, min size, color, shape, style ordinal and
     * alpha as ten 4-byte fields, then 12 zero bytes, then 12 bytes per point. Five points give 52
     * + 60 = 112 bytes, and deserialize reads the same order back.
     */
    void serialize(DataOutputStream out) throws IOException {
        int count = mPoints.size();

        out.writeInt(count);
        out.writeInt(mID);
        out.writeInt(mStatus);
        out.writeInt(mPenProp.getType());
        out.writeFloat(mPenProp.getMaxSize());
        out.writeFloat(mPenProp.getMinSize());
        out.writeInt(mPenProp.getColor());
        out.writeInt(mPenProp.getShape());
        out.writeInt(mPenProp.getStyle().ordinal());
        out.writeInt(mPenProp.getAlpha());

        byte[] byteReserved = new byte[RESERVED_BYTES];
        out.write(byteReserved, 0, byteReserved.length);

        for (int i = 0; i < count; i++) {
            mPoints.get(i).serialize(out);
        }
    }

    void serialize(RandomAccessFile out) throws IOException {
        int count = mPoints.size();

        if (DEBUG)
            Log.i(TAG, "wirte id == " + mID);

        if (mStatus == PATH_STATUS.NOMAL) {
            // unchanged path: skip over its header and points
            out.seek(out.getFilePointer() + 4 * 10 + RESERVED_BYTES + 4 * 3 * count);
            if (DEBUG)
                Log.i(TAG, "mStatus == PATH_STATUS.NOMAL");
        } else if (mStatus == PATH_STATUS.ADD || mStatus == PATH_STATUS.MOVE || mStatus == PATH_STATUS.ROTATE
                || mStatus == PATH_STATUS.SCALE || mStatus == PATH_STATUS.SELECT) {
            if (DEBUG)
                Log.i(TAG, "mStatus == PATH_STATUS.ADD");
            out.writeInt(count);
            out.writeInt(mID);
            // The stored status is NOMAL so a later save of the same path skips this record; the
            // in-memory mStatus is left unchanged.
            out.writeInt(PATH_STATUS.NOMAL);
            out.writeInt(mPenProp.getType());
            out.writeFloat(mPenProp.getMaxSize());
            out.writeFloat(mPenProp.getMinSize());
            out.writeInt(mPenProp.getColor());
            out.writeInt(mPenProp.getShape());
            out.writeInt(mPenProp.getStyle().ordinal());
            out.writeInt(mPenProp.getAlpha());

            byte[] byteReserved = new byte[RESERVED_BYTES];
            out.write(byteReserved, 0, byteReserved.length);

            for (int i = 0; i < count; i++) {
                mPoints.get(i).serialize(out);
            }
        } else {
            // Any other status writes nothing and leaves the file position where it is, so the
            // next path's record is handled at this same position.
            if (DEBUG)
                Log.i(TAG, "mStatus == PATH_STATUS.UNKNOW");
        }
    }

    @Override
    public int hashCode() {
        // Sums point hashes with wrapping int overflow, so the result ignores point order and
        // markers; the same points in another order or with other breaks give the same value.
        int hash = 0;

        for (SerPoint point : mPoints) {
            if (point.pressure != START_NEW_TRACK_VAR) { // 断笔点不在hash统计范围
                hash += point.hashCode();
            }
        }
        return hash;
    }

    /**
     * Reads the layout written by serialize(DataOutputStream). A negative count is rejected at
     * once, and a stream that ends early makes DataInputStream throw EOFException. Status is kept
     * as stored, so a record rewritten through the RandomAccessFile variant reads back as NOMAL.
     */
    static SerPath deserialize(DataInputStream in) throws IOException {

        SerPath path = new SerPath();
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid point count: " + count);
        }

        path.mID = in.readInt();
        path.mStatus = in.readInt();
        path.mPenProp.setType(in.readInt());
        path.mPenProp.setMaxSize(in.readFloat());
        path.mPenProp.setMinSize(in.readFloat());
        path.mPenProp.setColor(in.readInt());
        path.mPenProp.setShape(in.readInt());
        // The style is stored as its enum ordinal and mapped back through WkPaintView.intToStyle.
        path.mPenProp.setStyle(WkPaintView.intToStyle(in.readInt()));
        path.mPenProp.setAlpha(in.readInt());
        if (DEBUG)
            Log.i(TAG, "read id == " + path.mID);
        if (DEBUG)
            Log.i(TAG, "read mStatus == " + path.mStatus);

        in.skipBytes(RESERVED_BYTES);
        ArrayList<SerPoint> paths = new ArrayList<SerPoint>();

        for (int i = 0; i < count; i++) {
            paths.add(SerPoint.deserialize(in));
        }

        path.setPath(paths);

        return path;
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    protected ToolInterface getPenTool() {
        return mPenTool;
    }

    protected void setPenTool(ToolInterface mPenTool) {
        this.mPenTool = mPenTool;
    }

    /**
     * Returns the held object itself, so changes made through it change this path, unlike
     * setPenProp, which stores a copy.
     */
    public PenProp getPenProp() {
        return mPenProp;
    }

    public void setPenProp(PenProp penProp) {
        // Stores a clone so the caller's PenProp stays independent; if cloning fails, the path
        // gets a default PenProp instead of keeping the old one.
        try {
            this.mPenProp = (PenProp) penProp.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "CloneNotSupportedException");
            this.mPenProp = new PenProp();
        }
    }
}
