package cn.com.ralrizo.laser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.ralrizo.laser.helper.JniBmpHelper;

/**
 * Shrinks a working BMP in place: a BMP wider than MAX_WIDTH pixels is scaled down to that width
 * (aspect kept) and written back as a BMP with the same DPI. Anything else is left unchanged.
 */
public class ImageUtils {
    public static final int MAX_WIDTH = 800;

    public static void compressImage(String path) {
        if (!BmpUtils.isBmpFile(path)) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= MAX_WIDTH || bounds.outHeight <= 0) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
        int dpi = (int) new JniBmpHelper().getBmpResolution(path);
        scaled.setDensity(dpi <= 1 ? 96 : dpi);
        BmpUtils.saveBmp(scaled, path);
    }
}
