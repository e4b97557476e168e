// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper, served by no
// registry), written from this app's callers: a View showing a picture under a movable, resizable
// crop window (rectangle or oval) that gives the picture's pixels inside the window.
// setImageUriAsync and getCroppedImageAsync do their work at once and deliver the outcome later,
// through the main thread's queue, to the listener set at that time.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * The library's CropImageView is a FrameLayout that holds an image view and a separate crop
 * overlay view, while this stub is a single plain View that draws the picture, the mask and the
 * window itself.
 */
public class CropImageView extends View {
    private static final int MAX_SIDE = 4096;
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 15;

    public enum CropShape {RECTANGLE, OVAL}

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float touchSlop;
    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Bitmap bitmap;
    /** The crop window in the picture's pixels. */
    private final RectF crop = new RectF();
    private float scale = 1f, offsetX, offsetY;
    private int dragEdges;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        maskPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setCropShape(CropShape shape) {
        cropShape = shape;
        invalidate();
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    /** Loads the picture at uri; the outcome reaches OnSetImageUriCompleteListener. */
    public void setImageUriAsync(Uri uri) {
        // Decoding happens here on the caller's thread, unlike the library, which loads the
        // picture in a background task; the library also turns the picture upright by its EXIF
        // orientation, and this stub does not.
        Bitmap decoded = null;
        Exception error = null;
        try {
            decoded = decode(uri);
        } catch (Exception e) {
            error = e;
        }
        final Bitmap result = decoded;
        final Exception failure = error;
        handler.post(() -> {
            if (result != null) {
                bitmap = result;
                float insetX = result.getWidth() * 0.1f, insetY = result.getHeight() * 0.1f;
                crop.set(insetX, insetY, result.getWidth() - insetX, result.getHeight() - insetY);
                invalidate();
            }
            if (setImageListener != null) setImageListener.onSetImageUriComplete(this, uri, failure);
        });
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new IOException("not a picture: " + uri);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) opts.inSampleSize *= 2;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
            if (decoded == null) throw new IOException("cannot decode " + uri);
            return decoded;
        }
    }

    /** Cuts the crop window out of the picture; the outcome reaches OnCropImageCompleteListener. */
    public void getCroppedImageAsync() {
        // The cut is made here on the caller's thread, from the bitmap as loaded, unlike the
        // library, which crops in a background task.
        Bitmap cropped = null;
        Exception error = null;
        if (bitmap == null) {
            error = new IllegalStateException("no picture loaded");
        } else {
            int left = Math.max(0, Math.round(crop.left)), top = Math.max(0, Math.round(crop.top));
            int right = Math.min(bitmap.getWidth(), Math.round(crop.right));
            int bottom = Math.min(bitmap.getHeight(), Math.round(crop.bottom));
            cropped = Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        }
        final CropResult result = new CropResult(cropped, error);
        handler.post(() -> {
            if (cropListener != null) cropListener.onCropImageComplete(this, result);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        fit();
        RectF image = new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        RectF window = windowInView();
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) mask.addOval(window, Path.Direction.CW);
        else mask.addRect(window, Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
        if (cropShape == CropShape.OVAL) canvas.drawOval(window, borderPaint);
        else canvas.drawRect(window, borderPaint);
    }

    /** The picture is shown whole, centred, as large as the view allows. */
    private void fit() {
        if (getWidth() == 0 || getHeight() == 0) return;
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    private RectF windowInView() {
        return new RectF(offsetX + crop.left * scale, offsetY + crop.top * scale,
                offsetX + crop.right * scale, offsetY + crop.bottom * scale);
    }

    /** A drag near an edge or corner of the window resizes it; a drag inside moves it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fit();
                RectF w = windowInView();
                boolean inY = y > w.top - touchSlop && y < w.bottom + touchSlop;
                boolean inX = x > w.left - touchSlop && x < w.right + touchSlop;
                dragEdges = 0;
                if (inY && Math.abs(x - w.left) < touchSlop) dragEdges |= LEFT;
                if (inY && Math.abs(x - w.right) < touchSlop) dragEdges |= RIGHT;
                if (inX && Math.abs(y - w.top) < touchSlop) dragEdges |= TOP;
                if (inX && Math.abs(y - w.bottom) < touchSlop) dragEdges |= BOTTOM;
                if (dragEdges == 0 && w.contains(x, y)) dragEdges = MOVE;
                if (dragEdges == 0) return false;
                lastX = x;
                lastY = y;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag((x - lastX) / scale, (y - lastY) / scale);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                return true;
            default:
                return false;
        }
    }

    private void drag(float dx, float dy) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if (dragEdges == MOVE) {
            dx = Math.max(-crop.left, Math.min(bw - crop.right, dx));
            dy = Math.max(-crop.top, Math.min(bh - crop.bottom, dy));
            crop.offset(dx, dy);
            return;
        }
        float min = Math.min(touchSlop * 2 / scale, Math.min(bw, bh));
        if ((dragEdges & LEFT) != 0) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
        if ((dragEdges & RIGHT) != 0) crop.right = Math.min(bw, Math.max(crop.left + min, crop.right + dx));
        if ((dragEdges & TOP) != 0) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
        if ((dragEdges & BOTTOM) != 0) crop.bottom = Math.min(bh, Math.max(crop.top + min, crop.bottom + dy));
    }
}
