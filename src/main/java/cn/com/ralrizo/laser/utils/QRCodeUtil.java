package cn.com.ralrizo.laser.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders text as a QR code bitmap.
 */
public class QRCodeUtil {
    private static final String TAG = "QRCodeUtil";

    /**
     * A width x height QR code of content, dark modules in colorDark (or, when blackBitmap is
     * given, in that picture's pixels) on colorLight. errorCorrection is L, M, Q or H; margin is
     * the quiet zone in modules. A logo, if given, is drawn in the centre at logoRatio of the
     * width. Returns null for empty content or when the content can't be encoded.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
                                            String errorCorrection, String margin, int colorDark,
                                            int colorLight, Bitmap logo, float logoRatio,
                                            Bitmap blackBitmap) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        if (!TextUtils.isEmpty(charset)) {
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        if (!TextUtils.isEmpty(errorCorrection)) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        }
        if (!TextUtils.isEmpty(margin)) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "encode failed", e);
            return null;
        }
        int[] dark = null;
        if (blackBitmap != null) {
            dark = new int[width * height];
            Bitmap.createScaledBitmap(blackBitmap, width, height, false)
                    .getPixels(dark, 0, width, 0, 0, width, height);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                pixels[i] = !matrix.get(x, y) ? colorLight : dark != null ? dark[i] : colorDark;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int size = (int) (width * logoRatio);
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + size, top + size), null);
        }
        return bitmap;
    }
}
