// Part of the stand-in for the TakePhoto library (org.devio.takephoto, served by no registry):
// re-encodes a picture as a JPEG within a CompressConfig's pixel and byte limits.
package org.devio.takephoto.compress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Compressor {

    private static Bitmap decode(String src, BitmapFactory.Options opts) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /**
     * Writes the picture at src to dst as a JPEG whose longer side is at most maxPixel, lowering the
     * quality until the file fits maxSize (or the quality reaches 10). Transparent pixels become white.
     */
    public static void compress(String src, File dst, CompressConfig config) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(src, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new IOException("not a picture: " + src);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (longer / (opts.inSampleSize * 2) >= config.getMaxPixel()) opts.inSampleSize *= 2;
        Bitmap bitmap = decode(src, opts);
        if (bitmap == null) throw new IOException("cannot decode " + src);

        float scale = Math.min(1f, (float) config.getMaxPixel() / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, w, h), null);
        bitmap.recycle();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        out.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > config.getMaxSize() && quality > 10) {
            quality -= 10;
            bytes.reset();
            out.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        out.recycle();
        dst.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            bytes.writeTo(fos);
        }
    }
}
