/*
 * Runs each of JniBmpHelper's image natives on small BMPs built by bmp, then checks the written
 * header and the decoded red channel. In the point steps, the dpi argument becomes the output
 * density (254 dpi is 10000 pixels per metre), and one path can be both source and target. Bad
 * input is answered with false or 0.
 */
package cn.com.ralrizo.laser.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.com.ralrizo.laser.utils.BmpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** native-lib's image natives on BMPs written by BmpUtils.saveBmp, read back with BitmapFactory. */
@RunWith(RobolectricTestRunner.class)
public class JniBmpHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final JniBmpHelper jni = new JniBmpHelper();

    /** A w x h 24-bit BMP of the given dpi whose pixel (x, y) is colors[(y * w + x) % length]. */
    private String bmp(String name, int w, int h, int dpi, int... colors) throws Exception {
        // Colors repeat row by row, so a 4 x 2 image with eight colors uses each once, row 0
        // first.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < w * h; i++) b.setPixel(i % w, i / w, colors[i % colors.length]);
        b.setDensity(dpi);
        String path = new File(tmp.getRoot(), name).getPath();
        BmpUtils.saveBmp(b, path);
        return path;
    }

    private static int gray(int v) {
        return Color.rgb(v, v, v);
    }

    /** width, height, bits per pixel, pixels per metre from the header */
    private static int[] header(String path) throws Exception {
        // Offsets 18, 22, 28 and 38 are the BMP info header's width, height, bit count and
        // horizontal resolution.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        return new int[] {b.getInt(18), b.getInt(22), b.getShort(28), b.getInt(38)};
    }

    /** the red channel of each pixel, row by row, as BitmapFactory decodes the file */
    private static int[] pixels(String path) throws Exception {
        Bitmap b = decode(path);
        int[] p = new int[b.getWidth() * b.getHeight()];
        for (int i = 0; i < p.length; i++) p[i] = Color.red(b.getPixel(i % b.getWidth(), i / b.getWidth()));
        return p;
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Also fails the test on any value other than 0 or 255, so calling it checks for a two-level
     * image. It returns the fraction of 0s.
     */
    private static double blackShare(int[] p) {
        int n = 0;
        for (int v : p) {
            assertTrue("only black and white", v == 0 || v == 255);
            if (v == 0) n++;
        }
        return n / (double) p.length;
    }

    @Test
    public void pointSteps_writeLumaReverseThresholdBrightnessAndContrast() throws Exception {
        String in = bmp("in.bmp", 4, 2, 254, gray(0), gray(60), gray(127), gray(128), gray(200), gray(255),
                Color.RED, Color.BLUE);
        String g = new File(tmp.getRoot(), "g.bmp").getPath();
        // The output is 8-bit at the given 508 dpi (20000 px/m). Red and blue become 76 and 29,
        // i.e. 0.299 and 0.114 of 255.
        assertTrue(jni.grayProcessBitmapFile(in, g, 508));
        assertArrayEquals(new int[] {4, 2, 8, 20000}, header(g));
        assertArrayEquals(new int[] {0, 60, 127, 128, 200, 255, 76, 29}, pixels(g));

        String r = new File(tmp.getRoot(), "r.bmp").getPath();
        // Reverse maps v to 255 - v, e.g. 60 to 195 and 76 to 179.
        assertTrue(jni.reserProcessBitmapFile(g, r, 254));
        assertArrayEquals(new int[] {4, 2, 8, 10000}, header(r));
        assertArrayEquals(new int[] {255, 195, 128, 127, 55, 0, 179, 226}, pixels(r));

        // Thresholds in place: 128 and above go to 255, 127 and below to 0, and the file becomes 1
        // bit per pixel.
        assertTrue(jni.bwProcessBitmapFile(r, r, 254));
        assertArrayEquals(new int[] {4, 2, 1, 10000}, header(r));
        assertArrayEquals(new int[] {255, 255, 255, 0, 0, 0, 255, 255}, pixels(r));
        assertTrue(jni.isBmpBW(r));

        String out = new File(tmp.getRoot(), "o.bmp").getPath();
        // Brightness 0.2 adds 0.2 x 255 = 51 and clamps, so 60 becomes 111 and 255 stays 255.
        // Brightness -1 takes every pixel to 0, even from the color input.
        assertTrue(jni.grayBrightProcessBitmapFile(g, out, 0.2, 254));
        assertArrayEquals(new int[] {51, 111, 178, 179, 251, 255, 127, 80}, pixels(out));
        assertTrue(jni.grayBrightProcessBitmapFile(in, out, -1, 254));
        assertArrayEquals(new int[8], pixels(out));
        // The contrast 0.5 results fit a 1.5x stretch about 127.5, rounded and clamped: 60 gives
        // 26.25, so 26, and 29 falls below 0 to 0. Contrast -1 flattens every pixel to 128 and
        // keeps 8 bits.
        assertTrue(jni.grayContrastProcessBitmapFile(g, out, 0.5, 254));
        assertArrayEquals(new int[] {0, 26, 127, 128, 236, 255, 50, 0}, pixels(out));
        assertTrue(jni.grayContrastProcessBitmapFile(g, out, -1, 254));
        assertEquals(8, header(out)[2]);
        assertArrayEquals(new int[] {128, 128, 128, 128, 128, 128, 128, 128}, pixels(out));
    }

    @Test
    public void dotsAndDither_areBlackAndWhiteWithTheGraysDarkness() throws Exception {
        // Gray 64 should leave about 1 - 64/255 = 0.75 of the pixels black. Halftone dots get a
        // wider tolerance than error-diffusion dither.
        String dark = bmp("dark.bmp", 64, 64, 254, gray(64));
        String mid = bmp("mid.bmp", 64, 64, 1016, gray(128));
        String out = new File(tmp.getRoot(), "o.bmp").getPath();
        assertTrue(jni.grayBmpToDots(dark, 45, 0.2, out, 254, 1));
        assertArrayEquals(new int[] {64, 64, 1, 10000}, header(out));
        assertEquals(0.75, blackShare(pixels(out)), 0.06);
        assertTrue(jni.grayBmpToDiffDither(dark, out, 254, 1));
        assertArrayEquals(new int[] {64, 64, 1, 10000}, header(out));
        assertEquals(0.75, blackShare(pixels(out)), 0.03);

        // halftone dots are clusters on a 0.2 mm grid (8 px at 1016 dpi), dither scatters pixels
        assertTrue(jni.grayBmpToDots(mid, 45, 0.2, out, 1016, 1));
        int[] dots = pixels(out);
        assertTrue(jni.grayBmpToDiffDither(mid, out, 1016, 1));
        int[] dither = pixels(out);
        assertEquals(0.5, blackShare(dots), 0.06);
        assertEquals(0.5, blackShare(dither), 0.03);
        // Clustered dots make far fewer left-to-right changes, so dots must have under a third as
        // many as dither.
        assertTrue(changes(dots) * 3 < changes(dither));

        // Flat white and flat black must give black shares of exactly 0 and 1 when the last
        // argument is 0.
        for (int c : new int[] {Color.WHITE, Color.BLACK}) {
            String flat = bmp("flat.bmp", 16, 16, 254, c);
            assertTrue(jni.grayBmpToDots(flat, 45, 0.2, out, 254, 0));
            assertEquals(c == Color.BLACK ? 1 : 0, blackShare(pixels(out)), 0);
            assertTrue(jni.grayBmpToDiffDither(flat, out, 254, 0));
            assertEquals(c == Color.BLACK ? 1 : 0, blackShare(pixels(out)), 0);
        }
    }

    /**
     * Counts neighbour changes within rows of the 64-pixel-wide outputs; i % 64 == 0 skips the
     * jump from one row's end to the next row's start.
     */
    private static int changes(int[] p) {
        int n = 0;
        for (int i = 1; i < p.length; i++) if (i % 64 != 0 && p[i] != p[i - 1]) n++;
        return n;
    }

    @Test
    public void resample_scalesInPlaceKeepingDepthAndDpi() throws Exception {
        // 10 pixels at 254 dpi are 10 x 25.4 / 254 = 1.0 mm across, and 4 pixels are 0.4 mm.
        String color = bmp("c.bmp", 10, 4, 254, Color.RED);
        assertEquals(1.0, jni.getXDimension(color), 1e-9);
        assertEquals(0.4, jni.getYDimension(color), 1e-9);
        // Scale 2.5 gives 25 x 10 at the same 24 bits and 10000 px/m. The 258 mark is not used,
        // since the file already has a density.
        assertTrue(jni.nativeResolutionBitmapFile(color, 2.5f, 258));
        assertArrayEquals(new int[] {25, 10, 24, 10000}, header(color));
        assertEquals(2.5, jni.getXDimension(color), 1e-9);
        assertEquals(Color.RED, decode(color).getPixel(12, 5));

        String bw = bmp("bw.bmp", 8, 8, 254, Color.BLACK, Color.WHITE, Color.WHITE);
        // A 1-bit file halved stays 1 bit. blackShare is called only for its two-level assertion.
        assertTrue(jni.bwProcessBitmapFile(bw, bw, 254));
        assertTrue(jni.nativeResolutionBitmapFile(bw, 0.5f, 258));
        assertArrayEquals(new int[] {4, 4, 1, 10000}, header(bw));
        blackShare(pixels(bw));

        String ramp = bmp("g.bmp", 16, 2, 254, gray(0), gray(255));
        // Alternating 0 and 255 halved to 8 x 1 should average each pair to about 128.
        assertTrue(jni.grayProcessBitmapFile(ramp, ramp, 254));
        assertTrue(jni.nativeResolutionBitmapFile(ramp, 0.5f, 258));
        assertArrayEquals(new int[] {8, 1, 8, 10000}, header(ramp));
        assertEquals(128, pixels(ramp)[3], 2);

        // a file without a density takes the mark as its dpi
        String none = bmp("n.bmp", 20, 20, 0, Color.WHITE);
        // Density 0 reads as resolution 0, and dimensions are taken at 96 dpi, so 20 px is about
        // 5.29 mm. Resampling then writes the 254 mark as the new density.
        assertEquals(0, jni.getBmpResolution(none));
        assertEquals(20 * 25.4 / 96, jni.getXDimension(none), 1e-9);
        assertTrue(jni.nativeResolutionBitmapFile(none, 1.5f, 254));
        assertArrayEquals(new int[] {30, 30, 24, 10000}, header(none));
        assertEquals(254, jni.getBmpResolution(none));
    }

    @Test
    public void checks_readBlackAndWhiteAndDensities() throws Exception {
        // Gray 254 is not pure white, so the file is not black and white.
        assertFalse(jni.isBmpBW(bmp("g.bmp", 3, 3, 96, Color.BLACK, gray(254))));
        assertTrue(jni.isBmpBW(bmp("bw.bmp", 3, 3, 96, Color.BLACK, Color.WHITE)));
        assertEquals(96, jni.getBmpResolution(bmp("d.bmp", 3, 3, 96, Color.WHITE)));

        File jpg = tmp.newFile("a.jpg");
        // Each row holds the JFIF units, the two-byte big-endian X density and the expected dpi.
        // Units 1 is dots per inch (300), units 2 is dots per centimetre (118 x 2.54 ≈ 300), and
        // units 0 gives 0.
        for (int[] c : new int[][] {{1, 300, 300}, {2, 118, 300}, {0, 1, 0}}) {
            Files.write(jpg.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16,
                    'J', 'F', 'I', 'F', 0, 1, 1, (byte) c[0], (byte) (c[1] >> 8), (byte) c[1], 0, 1, 0, 0,
                    (byte) 0xff, (byte) 0xd9});
            assertEquals(c[2], jni.getJpgResolution(jpg.getPath()));
        }
    }

    @Test
    public void badInput_givesFalse() throws Exception {
        // Three bad sources are tried: a missing path, the good file minus its last 4 bytes, and
        // text under a .bmp name. Each call must answer false or 0, and out is never created. An
        // output in a missing folder and scale 0 also fail, and the good source stays
        // byte-for-byte unchanged.
        String good = bmp("good.bmp", 4, 4, 254, Color.GRAY);
        String out = new File(tmp.getRoot(), "o.bmp").getPath();
        File cut = tmp.newFile("cut.bmp");
        byte[] all = Files.readAllBytes(new File(good).toPath());
        Files.write(cut.toPath(), java.util.Arrays.copyOf(all, all.length - 4));
        File text = tmp.newFile("text.bmp");
        Files.write(text.toPath(), "not a picture".getBytes());
        for (String bad : new String[] {tmp.getRoot() + "/missing.bmp", cut.getPath(), text.getPath()}) {
            assertFalse(jni.grayProcessBitmapFile(bad, out, 254));
            assertFalse(jni.reserProcessBitmapFile(bad, out, 254));
            assertFalse(jni.bwProcessBitmapFile(bad, out, 254));
            assertFalse(jni.grayBrightProcessBitmapFile(bad, out, 0, 254));
            assertFalse(jni.grayContrastProcessBitmapFile(bad, out, 0, 254));
            assertFalse(jni.grayBmpToDots(bad, 45, 0.2, out, 254, 1));
            assertFalse(jni.grayBmpToDiffDither(bad, out, 254, 1));
            assertFalse(jni.nativeResolutionBitmapFile(bad, 2f, 254));
            assertFalse(jni.isBmpBW(bad));
            assertEquals(0, jni.getBmpResolution(bad));
            assertEquals(0, jni.getXDimension(bad), 0);
            assertEquals(0, jni.getJpgResolution(bad));
        }
        assertFalse(new File(out).exists());
        assertFalse(jni.grayProcessBitmapFile(good, tmp.getRoot() + "/no/dir/o.bmp", 254));
        assertFalse(jni.nativeResolutionBitmapFile(good, 0f, 254));
        assertArrayEquals(all, Files.readAllBytes(new File(good).toPath()));
    }
}
