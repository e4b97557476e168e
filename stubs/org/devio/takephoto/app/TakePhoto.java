// Stand-in for the TakePhoto library's TakePhoto (org.devio.takephoto, served by no registry),
// written from this app's callers: picks a picture from the gallery or the camera, copies and
// compresses it, and reports the outcome to a TakeResultListener.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.TResult;

public interface TakePhoto {

    /** Opens the gallery (ACTION_PICK for an image). */
    void onPickFromGallery();

    /** Opens the camera (ACTION_IMAGE_CAPTURE) writing the photo to the file of outPutUri. */
    void onPickFromCapture(Uri outPutUri);

    /** With a config, every picked picture also gets a compressed JPEG copy (TImage.getCompressPath). */
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
