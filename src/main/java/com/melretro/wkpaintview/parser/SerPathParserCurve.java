/*
 * Converts a freehand stroke into SVG path elements that outline it. toSvg runs the cubic builder,
 * which walks the recorded points and ends each segment at the midpoint between consecutive
 * samples. It offsets every point along a normal scaled by pen size and pressure, collecting one
 * offset edge on each side of the stroke plus the centreline. Each point list is turned into
 * path-data text by pointsToCubicSvgString and written by pathsToSvg in the pen colour. A
 * quadratic builder fills the same three lists with two points per segment and
 * pointsToQuadSvgString. A stroke with fewer than three points produces no path elements.
 */
package com.melretro.wkpaintview.parser;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.melretro.wkpaintview.utils.PaintViewMath;
import com.melretro.wkpaintview.view.SerPath;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * SerPathParserCurve
 *
 */
public class SerPathParserCurve extends SerPathParserBase {

    /**
     * Log Tag
     */
    private static final String TAG = "SerPathParserCurve";

    /**
     * SerPath to SVG
     *
     * @param serPath    SerPath
     * @param serializer Xml serializer
     */
    @Override
    public void toSvg(SerPath serPath, XmlSerializer serializer) {
        // Draw with curve
        drawFountainPenWithCubicBezier(serPath, null, serializer);
    }

    /**
     * Points to curve(Cubic Bezier)
     *
     * @param destPath PointF List
     * @return Curve(PathData format)
     */
    private String pointsToCubicSvgString(ArrayList<PointF> destPath) {
        // Path data is built as text: one M command for the start, then one C command per segment.
        StringBuffer stringPath = new StringBuffer();

        int size = destPath.size();
        // At least a start point and one segment are needed; below three points the result is an
        // empty string, which pathsToSvg still writes as an empty d attribute.
        if (size < 3) {
            return "";
        }
        stringPath.append("M" + destPath.get(0).x + ","
                + destPath.get(0).y);
        stringPath.append(" ");

        // Points are read in triples: first control point, second control point, end point. The
        // cubic builder adds 1 + 3n points for n iterations, so each triple is complete.
        for (int i = 1; i < size; i += 3) {
            float controlX1 = destPath.get(i + 0).x;
            float controlY1 = destPath.get(i + 0).y;
            float controlX2 = destPath.get(i + 1).x;
            float controlY2 = destPath.get(i + 1).y;
            float destX = destPath.get(i + 2).x;
            float destY = destPath.get(i + 2).y;
            // Each C command lists its six coordinates separated by commas, followed by one more
            // comma.
            stringPath.append("C"
                    + controlX1 + "," + controlY1 + ","
                    + controlX2 + "," + controlY2 + ","
                    + destX + "," + destY + ",");
        }
        return stringPath.toString();
    }

    /**
     * Points to curve(Quad Bezier)
     *
     * @param destPath PointF List
     * @return Curve(PathData format)
     */
    private String pointsToQuadSvgString(ArrayList<PointF> destPath) {
        StringBuffer stringPath = new StringBuffer();

        int size = destPath.size();
        // The quadratic form needs the same minimum of a start point plus one control and end
        // pair.
        if (size < 3) {
            return "";
        }
        stringPath.append("M" + destPath.get(0).x + ","
                + destPath.get(0).y);
        stringPath.append(" ");

        // Points are read in pairs of control point then end point; the quadratic builder adds 1 +
        // 2n points, so each pair is complete.
        for (int i = 1; i < size; i += 2) {
            float controlX = destPath.get(i + 0).x;
            float controlY = destPath.get(i + 0).y;
            float destX = destPath.get(i + 1).x;
            float destY = destPath.get(i + 1).y;
            stringPath.append("Q"
                    + controlX + "," + controlY + ","
                    + destX + "," + destY + ",");
        }
        return stringPath.toString();
    }

    /**
     * Paths(curve) to SVG
     *
     * @param serPath    SerPath
     * @param sourcePath Curve strings(PathData format)
     * @param serializer Xml serializer
     */
    private void pathsToSvg(SerPath serPath, ArrayList<String> sourcePath, XmlSerializer serializer)
            throws IOException {
        // One path element is written per string; the builders supply three, for the two edges and
        // the centreline.
        for (int i = 0; i < sourcePath.size(); i++) {
            serializer.startTag(null, "path");

            serializer.attribute(null, "fill", "transparent");
            serializer.attribute(null, "stroke",
                    "#" + PaintViewMath.intToHexString(serPath.getPenColor() & 0x00FFFFFF, true, 6));
            // The stroke width is fixed at 1 whatever the pen size; the visible thickness comes
            // from the gap between the two offset edges.
            serializer.attribute(null, "stroke-width", "1");
            serializer.attribute(null, "d", sourcePath.get(i));

            serializer.endTag(null, "path");
            serializer.text("\n");
        }
    }

    /**
     * Draw with curve<br/>
     * Cubic Bezier
     *
     * @param serPath SerPath
     * @param matrix  Matrix
     */
    private void drawFountainPenWithCubicBezier(SerPath serPath, Matrix matrix, XmlSerializer serializer) {
        ArrayList<String> pathCSList = new ArrayList<String>();
        Path mPath = new Path();
        // The first normal needs points 0 and 1, and the loop starts at index 2, so three points
        // are the minimum for any output.
        if (serPath.mPoints.size() >= 3) {
            mPath.rewind();

            float penSize = serPath.getPenSize();

            // The 0.1 is added to the x of the first two points only, so it cancels in the first
            // direction x2 - x1; later samples (x3) are used unshifted.
            float x1 = serPath.mPoints.get(0).x * 1.0f + 0.0f + 0.1f;
            float y1 = serPath.mPoints.get(0).y * 1.0f + 0.0f;
            // The starting pressure is halved, so the outline begins at half the offset that later
            // points get.
            float p1 = serPath.mPoints.get(0).pressure / 2;

            float x2 = serPath.mPoints.get(1).x * 1.0f + 0.0f + 0.1f;
            float y2 = serPath.mPoints.get(1).y * 1.0f + 0.0f;
            float p2 = serPath.mPoints.get(1).pressure;

            float xMin = x2 - x1;
            float yMin = y2 - y1;
            // xyD is twice the segment length. The 0.0001 keeps it above zero when two points
            // coincide, so the divisions give an offset of 0 instead of NaN.
            float xyD = (float) (2 * Math.sqrt(xMin * xMin + yMin * yMin + 0.0001f));

            // (xCS, yCS) is the first direction turned 90 degrees; since xyD is twice the length,
            // the offset is penSize * p1 / 2. For (0,0) to (10,0), penSize 4 and p1 0.5, it is (0,
            // -1).
            float xCS = p1 * (yMin / xyD * penSize);
            float yCS = -(xMin / xyD * penSize * p1);

            ArrayList<PointF> destPath1 = new ArrayList<PointF>();
            ArrayList<PointF> destPath2 = new ArrayList<PointF>();
            ArrayList<PointF> destPath3 = new ArrayList<PointF>();
            // Each pass uses sample i to close the segment that runs from the previous end,
            // through sample x2, to the midpoint between x2 and x3.
            for (int i = 2; i <= serPath.mPoints.size() - 1; i++) {
                float x3 = serPath.mPoints.get(i).x * 1.0f + 0.0f;
                float y3 = serPath.mPoints.get(i).y * 1.0f + 0.0f;
                float p3 = serPath.mPoints.get(i).pressure;
                // The segment ends at the midpoint of the current and next samples, with their
                // average pressure, which keeps the curve smooth through each sample.
                float cx = (x2 + x3) / 2;
                float cy = (y2 + y3) / 2;
                float cp = (p2 + p3) / 2;

                xMin = x2 - cx;
                yMin = y2 - cy;
                xyD = (float) (2 * Math.sqrt(xMin * xMin + yMin * yMin + 0.0001f));

                // Normal vector
                float yV = xMin / xyD * penSize * cp;
                float xV = -(cp * (yMin / xyD * penSize));

                mPath.rewind();

                // Only the first pass adds the start point to each list, which gives the single
                // point that the M command uses.
                if (i == 2) {
                    // First calculation
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(x1 + xCS),
                            PaintViewMath.mathRound(y1 + yCS)));
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(x1 - xCS),
                            PaintViewMath.mathRound(y1 - yCS)));
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(x1),
                            PaintViewMath.mathRound(y1)));
                }
                // Each pass adds one cubic segment to every list. The first control point is the
                // sample offset by the previous normal, the second is the sample offset by the new
                // normal, and the end is the midpoint offset by the new normal.
                if (i > 1) {
                    // Calculation
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(x2 + xCS),
                            PaintViewMath.mathRound(y2 + yCS)));
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(x2 + xV),
                            PaintViewMath.mathRound(y2 + yV)));
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(cx + xV),
                            PaintViewMath.mathRound(cy + yV)));

                    // The second edge mirrors the first by subtracting the same offsets.
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(x2 - xCS),
                            PaintViewMath.mathRound(y2 - yCS)));
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(x2 - xV),
                            PaintViewMath.mathRound(y2 - yV)));
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(cx - xV),
                            PaintViewMath.mathRound(cy - yV)));

                    // The centreline uses the sample twice as its control points, with no offset.
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(x2),
                            PaintViewMath.mathRound(y2)));
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(x2),
                            PaintViewMath.mathRound(y2)));
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(cx),
                            PaintViewMath.mathRound(cy)));

                    // The new normal and midpoint are carried forward, so the next segment starts
                    // exactly where this one ended and the edges stay continuous.
                    xCS = xV;
                    yCS = yV;

                    x1 = cx;
                    y1 = cy;
                    x2 = x3;
                    y2 = y3;
                    p2 = p3;
                }
            }
            // Lists go in this order: the edge on the plus side, the edge on the minus side, then
            // the centreline.
            pathCSList.add(pointsToCubicSvgString(destPath1));
            pathCSList.add(pointsToCubicSvgString(destPath2));
            pathCSList.add(pointsToCubicSvgString(destPath3));
        }
        // I/O errors from writing are only printed, so the caller gets no signal that output is
        // incomplete.
        try {
            pathsToSvg(serPath, pathCSList, serializer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw with curve<br/>
     * Quad Bezier
     *
     * @param serPath SerPath
     * @param matrix  Matrix
     */
    private void drawFountainPenWithQuadBezier(SerPath serPath, Matrix matrix, XmlSerializer serializer) {
        // Works like the cubic builder, but each pass adds only two points per list, so segments
        // become quadratic.
        ArrayList<String> pathCSList = new ArrayList<String>();
        Path mPath = new Path();
        if (serPath.mPoints.size() >= 3) {
            mPath.rewind();

            float penSize = serPath.getPenSize();

            float x1 = serPath.mPoints.get(0).x * 1.0f + 0.0f + 0.1f;
            float y1 = serPath.mPoints.get(0).y * 1.0f + 0.0f;
            float p1 = serPath.mPoints.get(0).pressure / 2;

            float x2 = serPath.mPoints.get(1).x * 1.0f + 0.0f + 0.1f;
            float y2 = serPath.mPoints.get(1).y * 1.0f + 0.0f;
            float p2 = serPath.mPoints.get(1).pressure;

            float xMin = x2 - x1;
            float yMin = y2 - y1;
            float xyD = (float) (2 * Math.sqrt(xMin * xMin + yMin * yMin + 0.0001f));

            float xCS = p1 * (yMin / xyD * penSize);
            float yCS = -(xMin / xyD * penSize * p1);

            ArrayList<PointF> destPath1 = new ArrayList<PointF>();
            ArrayList<PointF> destPath2 = new ArrayList<PointF>();
            ArrayList<PointF> destPath3 = new ArrayList<PointF>();
            for (int i = 2; i <= serPath.mPoints.size() - 1; i++) {
                float x3 = serPath.mPoints.get(i).x * 1.0f + 0.0f;
                float y3 = serPath.mPoints.get(i).y * 1.0f + 0.0f;
                float p3 = serPath.mPoints.get(i).pressure;
                float cx = (x2 + x3) / 2;
                float cy = (y2 + y3) / 2;
                float cp = (p2 + p3) / 2;

                xMin = x2 - cx;
                yMin = y2 - cy;
                xyD = (float) (2 * Math.sqrt(xMin * xMin + yMin * yMin + 0.0001f));

                // Normal vector
                float yV = xMin / xyD * penSize * cp;
                float xV = -(cp * (yMin / xyD * penSize));

                mPath.rewind();

                if (i == 2) {
                    // First calculation
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(x1 + xCS),
                            PaintViewMath.mathRound(y1 + yCS)));
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(x1 - xCS),
                            PaintViewMath.mathRound(y1 - yCS)));
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(x1),
                            PaintViewMath.mathRound(y1)));
                }
                if (i > 1) {
                    // Calculation
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(x2 + xCS),
                            PaintViewMath.mathRound(y2 + yCS)));
                    // A quadratic segment has one control point, the sample offset by the previous
                    // normal, and ends at the midpoint offset by the new normal.
                    destPath1.add(new PointF(
                            PaintViewMath.mathRound(cx + xV),
                            PaintViewMath.mathRound(cy + yV)));

                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(x2 - xCS),
                            PaintViewMath.mathRound(y2 - yCS)));
                    destPath2.add(new PointF(
                            PaintViewMath.mathRound(cx - xV),
                            PaintViewMath.mathRound(cy - yV)));

                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(x2),
                            PaintViewMath.mathRound(y2)));
                    // The centreline's control point is the raw sample, and its end is the raw
                    // midpoint.
                    destPath3.add(new PointF(
                            PaintViewMath.mathRound(cx),
                            PaintViewMath.mathRound(cy)));

                    xCS = xV;
                    yCS = yV;

                    x1 = cx;
                    y1 = cy;
                    x2 = x3;
                    y2 = y3;
                    p2 = p3;
                }
            }
            // The lists are formatted with Q commands, so they need the 1 + 2n point layout built
            // above.
            pathCSList.add(pointsToQuadSvgString(destPath1));
            pathCSList.add(pointsToQuadSvgString(destPath2));
            pathCSList.add(pointsToQuadSvgString(destPath3));
        }
        try {
            pathsToSvg(serPath, pathCSList, serializer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
