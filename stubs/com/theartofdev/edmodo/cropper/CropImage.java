// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper, served by no
// registry), written from this app's callers: the oval cut of a cropped picture.
package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public final class CropImage {
    private CropImage() {
    }

    /** A copy of bitmap in which the pixels outside the inscribed oval are transparent. */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }
}
