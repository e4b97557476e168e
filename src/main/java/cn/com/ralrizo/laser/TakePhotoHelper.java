package cn.com.ralrizo.laser;

import android.net.Uri;
import android.os.Environment;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.compress.CompressConfig;

import java.io.File;

/**
 * Sets up a TakePhoto for the album screen and starts it: source 0 picks from the gallery, 1 takes
 * a photo with the camera into laser/temp/. Compression is always on, so every picture but a BMP
 * is used through its compressed copy.
 */
public class TakePhotoHelper {
    public static final int SOURCE_GALLERY = 0;
    public static final int SOURCE_CAMERA = 1;
    // the compressed copy: at most 500 KB and 1600 px on its longer side
    private static final int MAX_SIZE = 500 * 1024;
    private static final int MAX_PIXEL = 1600;

    private TakePhotoHelper() {
    }

    public static TakePhotoHelper of() {
        return new TakePhotoHelper();
    }

    public void onClick(int source, TakePhoto takePhoto) {
        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(MAX_SIZE)
                .setMaxPixel(MAX_PIXEL)
                .create();
        takePhoto.onEnableCompress(config, false);
        if (source == SOURCE_CAMERA) {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "/laser/temp/" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            takePhoto.onPickFromCapture(Uri.fromFile(file));
        } else {
            takePhoto.onPickFromGallery();
        }
    }
}
