/*
 * Robolectric tests that drive a 200x200 WkPaintView with synthetic finger MotionEvents and check
 * the result by sampling pixel alpha in saveBitmap snapshots or in decoded image files. newView
 * gives every test a fresh view that is already measured and laid out. event builds single- or
 * multi-pointer events, and stroke turns a polyline into a down event, one batched move and an up
 * event. The tests cover stroke undo and redo, extra fingers and cancel, every pen type, the
 * eraser and eraser mode, shapes, saving and cropping pictures, and path files read and written
 * through PathInfo. A PathInfo handed to several views lets strokes recorded by one view be
 * redrawn by another.
 */
package com.melretro.wkpaintview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.melretro.wkpaintview.view.WkPaintView.PEN_SHAPE;
import com.melretro.wkpaintview.view.WkPaintView.PEN_TYPE;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** The drawing library's calls, on a laid-out WkPaintView fed finger strokes. */
@RunWith(RobolectricTestRunner.class)
public class WkPaintViewTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so files written by
     * the save tests never outlive their test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses Robolectric's application context and an exact 200x200 measure and layout at the
     * origin, so every test draws on a canvas of that size and checks pixel coordinates from 0 to
     * 199.
     */
    static WkPaintView newView() {
        WkPaintView v = new WkPaintView(RuntimeEnvironment.getApplication());
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.layout(0, 0, 200, 200);
        return v;
    }

    /** A finger event with one pointer per x, y pair. */
    static MotionEvent event(int action, long t, float... xy) {
        // Coordinates come in x, y pairs, so n is the pointer count; integer division ignores a
        // trailing odd value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Ids run 0..n-1 in index order, so the pointer index carried in a POINTER_DOWN or
            // POINTER_UP action names the pointer with that same id.
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            // Every pointer presses with pressure 1, so pressure pens always see the same value.
            c[i].pressure = 1;
        }
        // Down time, meta and button state, device, edge flags, source and flags are all 0 and
        // both precisions are 1; only the action, time and pointers differ between events.
        return MotionEvent.obtain(0, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A finger stroke through the points in 4 px steps: one move whose batched samples and current
     * sample (the end point) draw; the eraser mode reads the current one.
     */
    public static void stroke(View v, float... xy) {
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, xy[0], xy[1]));
        // The move starts at the first point at time 1. Each addBatch pushes the current sample
        // into history and makes the new one current, so afterwards the history holds the start
        // and the points in between, and the current sample is the end point.
        MotionEvent move = event(MotionEvent.ACTION_MOVE, 1, xy[0], xy[1]);
        long t = 2;
        for (int i = 2; i < xy.length; i += 2) {
            float x0 = xy[i - 2], y0 = xy[i - 1];
            // The number of samples is the larger axis distance divided by 4 and rounded up, so no
            // step exceeds 4 px. From (20,100) to (180,100) that is ceil(160 / 4) = 40 samples at
            // x = 24, 28, ..., 180; a segment of zero length adds none.
            int n = (int) Math.ceil(Math.max(Math.abs(xy[i] - x0), Math.abs(xy[i + 1] - y0)) / 4);
            for (int k = 1; k <= n; k++) {
                MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
                c.x = x0 + (xy[i] - x0) * k / n;
                c.y = y0 + (xy[i + 1] - y0) * k / n;
                // Each sample takes the next time stamp, so times keep rising and the up event
                // after the loop comes last.
                move.addBatch(t++, new MotionEvent.PointerCoords[] {c}, 0);
            }
        }
        v.dispatchTouchEvent(move);
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, xy[xy.length - 2], xy[xy.length - 1]));
    }

    static Bitmap decode(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * A pixel counts as ink only when its alpha exceeds 100 of 255, so a faintly covered pixel,
     * such as the soft rim of a line, reads as blank.
     */
    static boolean inked(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) > 100;
    }

    static boolean inked(WkPaintView v, int x, int y) {
        // Takes a new saveBitmap snapshot on every call, so each check sees the view as it is at
        // that moment.
        return inked(v.saveBitmap(), x, y);
    }

    @Test
    public void pressurePenStrokeUndoRedo() {
        WkPaintView v = newView();
        v.setPenSize(10);
        assertFalse(v.canUndo());
        stroke(v, 20, 100, 180, 100);
        assertTrue(inked(v, 100, 100));
        // ORing in 0xff000000 forces the alpha byte to full, so the comparison checks only that
        // red, green and blue are 0, whatever the pixel's alpha.
        assertEquals(Color.BLACK, v.saveBitmap().getPixel(100, 100) | 0xff000000);
        // (100,110) lies 10 px from the stroke's centre line, twice the half-width of a size-10
        // pen.
        assertFalse(inked(v, 100, 110));

        v.undo();
        assertFalse(inked(v, 100, 100));
        assertTrue(v.canRedo());
        v.redo();
        assertTrue(inked(v, 100, 100));
        assertFalse(v.canRedo());
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        v.redrawAllPaths(new Canvas(b)); // as firstDrawRedrawAllPaths does into its own bitmap
        assertTrue(inked(b, 100, 100));

        v.clearAll();
        assertFalse(inked(v, 100, 100));
        // clearAll empties the undo history as well as the picture.
        assertFalse(v.canUndo());
    }

    @Test
    public void movesWithoutBatchedSamplesDrawTheirPoints() {
        // a V: down at the top left, a move to the bottom, a move to the top right, each one sample
        WkPaintView v = newView();
        v.setPenSize(10);
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 20, 20));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 100, 180));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 180, 20));
        // (60,100) is halfway along the first leg from (20,20) to (100,180); it is checked before
        // the up event arrives.
        assertTrue(inked(v, 60, 100)); // drawn while the finger moves
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 3, 180, 20));
        // (100,140) is on neither straight leg. It is the halfway point of a quadratic curve from
        // the legs' midpoints (60,100) and (140,100) with the corner (100,180) as control: 0.25·60
        // + 0.5·100 + 0.25·140 = 100 and 0.25·100 + 0.5·180 + 0.25·100 = 140. This assertion
        // therefore requires the corner to be drawn rounded.
        assertTrue(inked(v, 100, 140));
        // (100,20) lies between the two top ends, so the V must stay open there.
        assertFalse(inked(v, 100, 20));
    }

    @Test
    public void secondFingerAndCancelEndTheOpenStroke() {
        WkPaintView v = newView();
        PathInfo info = new PathInfo();
        v.setPathInfo(info);
        v.setPenSize(10);
        // a second finger goes down and up while the first one draws on
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 20, 100));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1, 100, 100));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 2, 100, 100, 150, 150));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 3, 180, 100, 150, 150));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 4, 180, 100, 150, 150));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 180, 100));
        // The whole gesture, second finger included, is recorded in info as exactly one path.
        assertEquals(1, info.getPathsSize());
        WkPaintView w = newView();
        w.setPathInfo(info);
        // A second view given the same PathInfo redraws that path; (60,100) lies in the part drawn
        // before the second finger came down.
        assertTrue(inked(w, 60, 100));

        // a cancelled gesture keeps the stroke it drew
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 6, 20, 160));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 7, 180, 160));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 8, 180, 160));
        // The cancelled stroke is kept in info as a second path rather than dropped.
        assertEquals(2, info.getPathsSize());
    }

    @Test
    public void everyPenTypeDraws() {
        int[] types = {PEN_TYPE.PLAIN_PEN, PEN_TYPE.BLUR, PEN_TYPE.EMBOSS, PEN_TYPE.BRUSH, PEN_TYPE.MARK,
                PEN_TYPE.PENCIL, PEN_TYPE.PRESSURE_PEN, PEN_TYPE.PRESSURE_PENCIL, PEN_TYPE.PRESSURE_PEN_BUBBLE,
                PEN_TYPE.PRESSURE_PEN_MARK, PEN_TYPE.PRESSURE_PEN_INK};
        for (int type : types) {
            WkPaintView v = newView();
            v.setPenType(type);
            v.setPenSize(12);
            stroke(v, 20, 100, 180, 100);
            Bitmap b = v.saveBitmap();
            int ink = 0;
            // Scans column x = 100 over the 21 rows from 90 to 110 and counts any alpha above 0, a
            // looser test than inked, so a pen that leaves only faint or scattered pixels still
            // passes. Meanwhile (100,150), 50 px below the stroke, must stay under the inked
            // threshold.
            for (int y = 90; y <= 110; y++) {
                ink += Color.alpha(b.getPixel(100, y)) > 0 ? 1 : 0;
            }
            assertTrue("pen type " + type, ink > 0);
            assertFalse("pen type " + type, inked(b, 100, 150));
        }
    }

    @Test
    public void eraserPenAndEraserMode() {
        WkPaintView v = newView();
        v.setPenType(PEN_TYPE.PLAIN_PEN);
        stroke(v, 20, 60, 180, 60);
        stroke(v, 20, 140, 180, 140);
        v.setPenType(PEN_TYPE.ERASER);
        v.setPenSize(20);
        // A size-20 eraser passing from y 40 to 80 clears (100,60) on the upper line, while
        // (60,60), 40 px to its left, stays inked.
        stroke(v, 100, 40, 100, 80);
        assertFalse(inked(v, 100, 60));
        assertTrue(inked(v, 60, 60));

        // eraser mode deletes the whole path it crosses
        v.setEraserMode(true);
        // The pen type is still ERASER here, and this pass crosses only the y = 140 line.
        // Afterwards all of that line is gone ((60,140) is blank), while the y = 60 line keeps
        // both its erased gap and the rest of its ink.
        stroke(v, 100, 120, 100, 160);
        assertFalse(inked(v, 60, 140));
        assertFalse(inked(v, 100, 60));
        assertTrue(inked(v, 60, 60));
    }

    @Test
    public void shapesDrawFromFirstAndLastPoint() {
        // an L from (50,50) right to (150,50), then down to (150,110)
        int[][] on = {{}, {}, {100, 80}, {50, 80}, {100, 138}, {50, 80}, {100, 150}};
        // (150,80) lies on the L's own second leg and (100,110) on the box's bottom edge, so these
        // blank points show that the shape ignores the corner at (150,50). (150,150) lies outside
        // the box, and (52,52) just inside its top-left corner.
        int[][] off = {{}, {}, {150, 80}, {150, 150}, {150, 80}, {52, 52}, {100, 110}};
        for (int shape = PEN_SHAPE.LINE; shape <= PEN_SHAPE.SQUARE; shape++) {
            WkPaintView v = newView();
            v.setPenShape(shape);
            stroke(v, 50, 50, 150, 50, 150, 110);
            // drawn, then after a curve is drawn and undone, then after the curve is redone
            for (int step = 0; step < 3; step++) {
                assertTrue("shape " + shape + " step " + step, inked(v, on[shape][0], on[shape][1]));
                assertFalse("shape " + shape + " step " + step, inked(v, off[shape][0], off[shape][1]));
                // (100,190) lies on the curve drawn along y = 190. It is blank at steps 0 and 1
                // (before drawing, then after the undo) and inked only after the redo at step 2,
                // while the shape stays unchanged throughout.
                assertEquals(step == 2, inked(v, 100, 190));
                if (step == 0) {
                    v.setPenShape(PEN_SHAPE.CURV);
                    stroke(v, 10, 190, 190, 190);
                    v.undo();
                } else {
                    v.redo();
                }
            }
        }
    }

    @Test
    public void savesAndLoadsPictures() throws Exception {
        WkPaintView v = newView();
        v.setPenSize(10);
        stroke(v, 40, 95, 160, 105);
        // The png goes into a subfolder a that does not exist yet; the later decode needs savePng
        // to have created it.
        File png = new File(tmp.getRoot(), "a/s.png");
        File jpg = new File(tmp.getRoot(), "s.jpg");
        File crop = new File(tmp.getRoot(), "c.jpg");
        v.savePng(png.getPath());
        v.saveJpg(jpg.getPath(), 90);
        v.saveJpgCrop(crop.getPath(), 90);

        Bitmap b = decode(png.getPath());
        assertTrue(inked(b, 100, 100));
        assertFalse(inked(b, 100, 20));
        assertEquals(200, decode(jpg.getPath()).getWidth());
        Bitmap c = decode(crop.getPath());
        // The stroke spans 120 px across and 10 px down, and the crop must hold it plus pen width:
        // between 120 and 160 px wide and 20 to 39 px tall, well under the plain jpg's full 200.
        assertTrue(c.getWidth() > 120 && c.getWidth() < 160);
        assertTrue(c.getHeight() >= 20 && c.getHeight() < 40);

        WkPaintView w = newView();
        w.loadBitmap(png.getPath());
        assertTrue(inked(w, 100, 100));
        assertFalse(inked(w, 100, 20));
        stroke(w, 100, 20, 100, 60);
        assertTrue(inked(w, 100, 40));
        // undoBitmap takes back only the stroke drawn after loading; the loaded picture at
        // (100,100) remains.
        w.undoBitmap();
        assertFalse(inked(w, 100, 40));
        assertTrue(inked(w, 100, 100));
        assertTrue(w.canRedoBitmap());
        w.resetUndoStack(); // leaves nothing to redo
        assertFalse(w.canRedoBitmap());
    }

    @Test
    public void cropsKeepTheRoundedOutEdges() throws Exception {
        WkPaintView v = newView();
        File crop = new File(tmp.getRoot(), "c.jpg");
        // On a blank canvas neither crop call writes a file, with or without the two scale
        // factors, so no file exists afterwards.
        v.saveJpgCrop(crop.getPath(), 90); // a blank canvas has nothing to crop
        v.saveJpgCrop(crop.getPath(), 90, 2, 2);
        assertFalse(crop.exists());

        stroke(v, 40.5f, 95.5f, 160.25f, 105.75f);
        RectF r = v.getPathsValidRect();
        // The expected size rounds the bounds outwards to whole pixels, keeping partly covered
        // edge pixels; for example, edges at 35.5 and 165.25 would give ceil 166 − floor 35 = 131.
        int width = (int) (Math.ceil(r.right) - Math.floor(r.left));
        int height = (int) (Math.ceil(r.bottom) - Math.floor(r.top));
        v.saveJpgCrop(crop.getPath(), 90);
        assertEquals(width, decode(crop.getPath()).getWidth());
        assertEquals(height, decode(crop.getPath()).getHeight());
        v.saveJpgCrop(crop.getPath(), 90, 2, 2);
        // The last two arguments scale the crop, here doubling both sides.
        assertEquals(2 * width, decode(crop.getPath()).getWidth());
        assertEquals(2 * height, decode(crop.getPath()).getHeight());

        WkPaintView w = newView();
        stroke(w, 20, 100, 180, 100); // a level stroke, whose bounds have no height
        File level = new File(tmp.getRoot(), "level.jpg");
        w.saveJpgCrop(level.getPath(), 90);
        // Flooring and ceiling this level stroke's bounds would give 100 − 100 = 0 rows, yet the
        // crop comes out 20 px tall.
        assertEquals(20, decode(level.getPath()).getHeight());
    }

    @Test
    public void savesAndLoadsPaths() {
        WkPaintView v = newView();
        PathInfo info = new PathInfo();
        v.setPathInfo(info);
        v.setPenSize(10);
        stroke(v, 20, 50, 180, 50);
        v.setPenType(PEN_TYPE.PLAIN_PEN);
        stroke(v, 20, 150, 180, 150);
        File file = new File(tmp.getRoot(), "paths.dat");
        info.savePaths(file.getPath());

        assertEquals("", new SerPath().getPathString()); // a path with no points yet

        PathInfo loaded = PathInfo.loadPaths(file.getPath());
        assertEquals(2, loaded.getPathsSize());
        // The second path keeps the PLAIN_PEN type it was drawn with through the save and the
        // load.
        assertEquals(PEN_TYPE.PLAIN_PEN, loaded.getSerPaths().get(1).getPenType());
        WkPaintView w = newView();
        w.setPathInfo(loaded);
        assertTrue(inked(w, 100, 50));
        assertTrue(inked(w, 100, 150));
        // (100,100) lies between the two strokes and must stay blank.
        assertFalse(inked(w, 100, 100));

        WkPaintView x = newView();
        // Adding one path to an empty view returns 1, and the view then draws only that path.
        assertEquals(1, x.addSerPath(loaded.getSerPaths().get(1)));
        assertNotNull(x.saveBitmap());
        assertTrue(inked(x, 100, 150));
        assertFalse(inked(x, 100, 50));

        // a copy numbers its new strokes after the paths it holds
        PathInfo copy = new PathInfo(info);
        WkPaintView y = newView();
        y.setPathInfo(copy);
        stroke(y, 20, 100, 180, 100);
        // The copy holds two paths, so the stroke drawn on y lands at index 2 with ID 2 rather
        // than reusing a number already held.
        assertEquals(2, copy.getSerPaths().get(2).getID());

        // cleaning the paths leaves no picture to redo
        v.undoBitmap();
        assertTrue(v.canRedoBitmap());
        info.clean();
        // A call on info alone turns off redo in v, so the bitmap redo state follows the PathInfo
        // set on the view.
        assertFalse(v.canRedoBitmap());
    }
}
