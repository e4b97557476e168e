/*
 * Picks the SVG writer for a stroke by its pen shape. The curve, line, rectangle and circle
 * writers are each created on first request, kept in a static field and returned on every later
 * call for that shape. Any other shape gets a newly created curve writer on every call, not the
 * cached one. The writers shown keep no per-stroke fields, so one instance can serve many strokes
 * in turn.
 */
package com.melretro.wkpaintview.parser;

import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.WkPaintView;

/**
 * SerPathParserFactory
 *
 */
public class SerPathParserFactory {

    /**
     * SerPathParserCurve instance
     */
    private static SerPathParserCurve sSerPathParserCurve;

    /**
     * SerPathParserLine instance
     */
    private static SerPathParserLine sSerPathParserLine;

    /**
     * SerPathParserRect instance
     */
    private static SerPathParserRect sSerPathParserRect;

    /**
     * SerPathParserCircle instance
     */
    private static SerPathParserCircle sSerPathParserCircle;

    /**
     * Get parser by pen shape
     *
     * @param serPath SerPath
     * @return SerPathParserBase
     */
    public static SerPathParserBase getInstance(SerPath serPath) {
        // Pen curve
        if (serPath.getPenShape() == WkPaintView.PEN_SHAPE.CURV) {
            // A writer is created only the first time this shape is requested; after that the same
            // object is reused.
            if (sSerPathParserCurve == null) {
                sSerPathParserCurve = new SerPathParserCurve();
            }
            return sSerPathParserCurve;
        }
        // Pen line
        else if (serPath.getPenShape() == WkPaintView.PEN_SHAPE.LINE) {
            if (sSerPathParserLine == null) {
                sSerPathParserLine = new SerPathParserLine();
            }
            return sSerPathParserLine;
        }
        // Pen rect
        else if (serPath.getPenShape() == WkPaintView.PEN_SHAPE.RECT) {
            if (sSerPathParserRect == null) {
                sSerPathParserRect = new SerPathParserRect();
            }
            return sSerPathParserRect;
        }
        // Pen circle
        else if (serPath.getPenShape() == WkPaintView.PEN_SHAPE.CIRCLE) {
            if (sSerPathParserCircle == null) {
                sSerPathParserCircle = new SerPathParserCircle();
            }
            return sSerPathParserCircle;
        }
        // Shapes outside the four handled above fall back to curve output, built freshly on every
        // call.
        return new SerPathParserCurve();
    }
}
