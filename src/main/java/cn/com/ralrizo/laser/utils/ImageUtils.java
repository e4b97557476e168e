package cn.com.ralrizo.laser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Shrinks a working BMP in place: a BMP wider than MAX_WIDTH pixels is scaled down to that width
 * (aspect kept) and written back as a BMP with the same DPI. Anything else is left unchanged.
 */
public class ImageUtils {
    public static final int MAX_WIDTH = 800;

    public static void compressImage(String path) {
        if (!FileType.isFileType(path, "bmp")) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        if (bounds.outWidth <= MAX_WIDTH || bounds.outHeight <= 0) {
            return;
        }
        Bitmap bitmap = decode(path, new BitmapFactory.Options());
        if (bitmap == null) {
            return;
        }
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
        int dpi = readBmpDpi(path);
        scaled.setDensity(dpi <= 1 ? 96 : dpi);
        BmpUtils.saveBmp(scaled, path);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    // biXPelsPerMeter, at offset 38 of the file, as DPI
    private static int readBmpDpi(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(38);
            int ppm = file.read() | file.read() << 8 | file.read() << 16 | file.read() << 24;
            return Math.round(ppm * 0.0254f);
        } catch (IOException e) {
            return 0;
        }
    }
}
