// Part of the stand-in for the TakePhoto library (org.devio.takephoto, served by no registry):
// the TakePhoto that TakePhotoActivity and TakePhotoFragment hand out.
package org.devio.takephoto.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.compress.Compressor;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only single-picture gallery and camera picks are implemented here, without the library's
 * cropping (onPickFromGalleryWithCrop and the like) or multiple selection (onPickMultiple).
 */
public class TakePhotoImpl implements TakePhoto {
    static final int PICK_FROM_GALLERY = 1001;
    static final int PICK_FROM_CAPTURE = 1002;
    static final int PERMISSION_CAMERA = 1003;
    private static final String KEY_CAPTURE = "takephoto_capture_uri";
    private static final String KEY_COMPRESS = "takephoto_compress";
    private static final String KEY_DIALOG = "takephoto_compress_dialog";

    private final Activity activity;
    private final Fragment fragment;
    private final TakeResultListener listener;
    private Uri captureUri;
    private CompressConfig compressConfig;
    private boolean showCompressDialog;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.fragment = null;
        this.listener = listener;
    }

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.activity = null;
        this.fragment = fragment;
        this.listener = listener;
    }

    private Context context() {
        return fragment != null ? fragment.requireContext() : activity;
    }

    private void start(Intent intent, int requestCode) {
        try {
            if (fragment != null) fragment.startActivityForResult(intent, requestCode);
            else activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(new TResult(), "no app to handle " + intent.getAction());
        }
    }

    @Override
    public void onPickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(intent, PICK_FROM_GALLERY);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        captureUri = outPutUri;
        // In the library the permission check happens in the proxy before the call reaches
        // TakePhotoImpl; in this stub TakePhotoImpl requests CAMERA itself and starts the camera
        // from onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(context(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (fragment != null) fragment.requestPermissions(permissions, PERMISSION_CAMERA);
            else ActivityCompat.requestPermissions(activity, permissions, PERMISSION_CAMERA);
            return;
        }
        startCapture();
    }

    private void startCapture() {
        File file = new File(captureUri.getPath());
        file.getParentFile().mkdirs();
        Uri shared = captureUri;
        if ("file".equals(captureUri.getScheme())) {
            // Other apps cannot open file: Uris; the app's FileProvider (<package>.fileprovider) shares it.
            try {
                shared = FileProvider.getUriForFile(context(), context().getPackageName() + ".fileprovider", file);
            } catch (IllegalArgumentException e) {
                shared = captureUri;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shared);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, PICK_FROM_CAPTURE);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
        this.showCompressDialog = showCompressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        captureUri = savedInstanceState.getParcelable(KEY_CAPTURE);
        compressConfig = (CompressConfig) savedInstanceState.getSerializable(KEY_COMPRESS);
        showCompressDialog = savedInstanceState.getBoolean(KEY_DIALOG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_CAPTURE, captureUri);
        outState.putSerializable(KEY_COMPRESS, compressConfig);
        outState.putBoolean(KEY_DIALOG, showCompressDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCapture();
        else listener.takeFail(new TResult(), "camera permission denied");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_FROM_GALLERY && requestCode != PICK_FROM_CAPTURE) return;
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        TResult result = new TResult();
        String path;
        try {
            if (requestCode == PICK_FROM_CAPTURE) {
                path = captureUri.getPath();
                if (!new File(path).isFile() || new File(path).length() == 0) throw new IOException("the camera wrote no photo");
            } else {
                if (data == null || data.getData() == null) throw new IOException("the gallery returned no picture");
                path = pathOf(data.getData());
            }
        } catch (IOException e) {
            listener.takeFail(result, e.getMessage());
            return;
        }
        TImage image = new TImage(path);
        result.getImages().add(image);
        if (compressConfig != null) {
            ProgressDialog dialog = null;
            if (showCompressDialog && context() instanceof Activity) {
                dialog = ProgressDialog.show(context(), null, "Compressing…", true, false);
            }
            try {
                File dst = new File(new File(context().getCacheDir(), "takephoto"), "compress_" + System.currentTimeMillis() + ".jpg");
                Compressor.compress(path, dst, compressConfig);
                image.setCompressPath(dst.getAbsolutePath());
            } catch (IOException e) {
                listener.takeFail(result, e.getMessage());
                return;
            } finally {
                if (dialog != null) dialog.dismiss();
            }
        }
        listener.takeSuccess(result);
    }

    /** A file: Uri gives its path; any other Uri is copied into the cache and the copy's path is given. */
    private String pathOf(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context().getContentResolver().getType(uri));
        File dst = new File(new File(context().getCacheDir(), "takephoto"), "pick_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
        dst.getParentFile().mkdirs();
        try (InputStream in = context().getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dst)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return dst.getAbsolutePath();
    }
}
