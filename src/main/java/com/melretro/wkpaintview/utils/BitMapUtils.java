/*
 * Static bitmap helpers sharing no state besides the log tag. Copy, crop and resize return a fresh
 * bitmap; the three public save methods all pass to the private save, which encodes into memory,
 * optionally inverts every byte, makes parent folders and writes the file. Loading decodes
 * whatever BitmapFactory reads, and byte export encodes PNG. Null input gives null or writes
 * nothing, and I/O errors are logged rather than thrown.
 */
package com.melretro.wkpaintview.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies, scales, saves and loads the paint view's bitmaps. Every copy is a new mutable
 * bitmap, so a Canvas can draw on it.
 */
public class BitMapUtils {

    private static final String TAG = "BitMapUtils";

    public static Bitmap duplicateBitmap(Bitmap bitmap) {
        // A recycled bitmap has no pixels to copy, so it gets null like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can be null, and then ARGB_8888 is used; the true flag makes the copy mutable.
        return bitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
    }

    // 截取 (x, y, width, height) 区域
    public static Bitmap duplicateBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        // The source rectangle (x, y, x+width, y+height) lands at the origin: x 10, y 20, width
        // 30, height 40 copies (10,20)-(40,60) into a 30x40 bitmap.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(x, y, x + width, y + height),
                new Rect(0, 0, width, height), null);
        return result;
    }

    // 缩放到 width x height
    public static Bitmap duplicateBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A null source rectangle means the whole bitmap, stretched to width x height without
        // keeping its aspect ratio.
        new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        return result;
    }

    // 按比例缩放
    public static Bitmap scaleImage(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Factors multiply the size: 200x100 with 0.5 and 2 gives 100x200; the true flag filters
        // while scaling.
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // PNG
    public static void saveToSdCard(String path, Bitmap bitmap) {
        // PNG is lossless, so the quality of 100 has no effect on the output.
        save(path, bitmap, Bitmap.CompressFormat.PNG, 100, false);
    }

    // JPEG with the given quality
    public static void saveToSdCard(String path, Bitmap bitmap, int quality) {
        save(path, bitmap, Bitmap.CompressFormat.JPEG, quality, false);
    }

    /**
     * PNG; when encrypted, every byte is inverted (xor 0xff), and inverting again restores it.
     */
    public static void saveToSdCardEncrypt(String path, Bitmap bitmap, boolean isEncrypted) {
        save(path, bitmap, Bitmap.CompressFormat.PNG, 100, isEncrypted);
    }

    public static Bitmap loadFromSdCard(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(path)) {
            // decodeStream returns null for data it cannot decode; the stream is closed either
            // way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "load " + path + " failed", e);
            return null;
        }
    }

    public static byte[] bitampToByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void save(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                             boolean invert) {
        if (path == null || bitmap == null) {
            return;
        }
        File file = new File(path);
        // A bare file name has no parent; otherwise missing folders are created, and if that fails
        // the open below throws and is logged.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Encoding into memory first lets the inversion run over the whole encoded file before
        // anything is written.
        bitmap.compress(format, quality, data);
        byte[] bytes = data.toByteArray();
        if (invert) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) ~bytes[i];
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "save " + path + " failed", e);
        }
    }
}
