/*
 * Rectangular crop screen. It loads the image named by "PIC_EDIT_PIC_PATH" into a rectangle crop
 * view. On next it compresses the file at PicModeFragment.INPUT_PATH, crops asynchronously, writes
 * the crop stamped with the source density to INPUT_PATH, and opens the result screen with that
 * path. Load and crop results return through the two crop-view listener interfaces, which are
 * registered in initViews and cleared in onDetach. The circle button reopens the same source path
 * in the oval screen, and cancel pops back.
 */
package cn.com.ralrizo.laser.ui.album;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.ImageUtils;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * 裁剪界面
 */
public class PicCropFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private static final String TAG = PicCropFragment.class.getSimpleName();
    private CropImageView mCropImageView;
    /**
     * Density stamped on the saved crop. It stays 96 without arguments; otherwise it is the
     * int-truncated value of BmpUtils.getPicResolution for the source file.
     */
    private int mDensity = 96;//默认分辨率

    /**
     * Source path from the arguments. It stays null if none were passed and is forwarded unchanged
     * to the circle crop screen.
     */
    public String mPicPathInput;

    public PicCropFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
        initViews(view);
    }

    private void init(){

    }


    /**
     * Sets up the crop view, its listeners and the buttons. The image is loaded only when
     * arguments exist.
     */
    private void initViews(View view) {

        mCropImageView = view.findViewById(R.id.cropImageView);
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);

        Bundle param = getArguments();
        if (param != null) {
            mPicPathInput = param.getString("PIC_EDIT_PIC_PATH");
            Log.i(TAG, "mPicPathInput = " + mPicPathInput);
            // 得到当前图片的分辨率
            mDensity = (int) BmpUtils.getPicResolution(mPicPathInput);
            Log.i(TAG, "mDensity = " + mDensity);
            Uri uri = Uri.fromFile(new File(mPicPathInput));
            // Loads asynchronously; failures surface through onSetImageUriComplete as a toast.
            mCropImageView.setImageUriAsync(uri);
        }

        mCropImageView = view.findViewById(R.id.cropImageView);
        // With RECTANGLE set, handleCropResult takes the else branch and stores the crop bitmap as
        // returned.
        mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);

        view.findViewById(R.id.btn_crop_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("PIC_EDIT_PIC_PATH", mPicPathInput);
                // Forwards the original source path, so the oval screen crops from the untouched
                // image rather than from an earlier result.
                NavHostFragment.findNavController(PicCropFragment.this)
                        .navigate(R.id.action_PicCropFragment_to_PicCropCircleFragment, args);
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavHostFragment.findNavController(PicCropFragment.this)
                        .navigateUp();
            }
        });

        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() { //图片编辑界面的下一步按钮
            @Override
            public void onClick(View v) {
                /****压缩图片****/
                ImageUtils.compressImage(PicModeFragment.INPUT_PATH);
                // The crop result arrives in onCropImageComplete. handleCropResult then overwrites
                // the INPUT_PATH file that was compressed just before.
                mCropImageView.getCroppedImageAsync();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removing the listeners keeps asynchronous results that finish after detach from calling
        // this fragment.
        if(mCropImageView != null) {
            mCropImageView.setOnSetImageUriCompleteListener(null);
            mCropImageView.setOnCropImageCompleteListener(null);
        }
    }

    @Override
    public void onResume() {
        // Needs an AppCompatActivity host whose action bar custom view contains tv_title; any
        // missing link in the chain below throws.
        super.onResume();

        // 设置标题内容
        TextView tv = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv.setText(R.string.mode_edit);
    }

    /**
     * 图片加载完成后回调函数
     */
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Load errors are only reported by toast, and the crop view stays empty.
        if (error != null) {
            Log.e("AIC", "Failed to load image by URI", error);
            Toast.makeText(getActivity(), "Image load failed: " + error.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 图片裁切完成后回调函数
     */
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        handleCropResult(result);
    }

    private void handleCropResult(CropImageView.CropResult result) {
        // On error no file is written and the screen stays, so the user can try again.
        if (result.getError() == null) {
            Bitmap crop = null;
            // Only an OVAL shape applies the mask. Unlike the circle screen, the bitmap is saved
            // directly, with no white backing drawn under it.
            if (mCropImageView.getCropShape() == CropImageView.CropShape.OVAL) {
                crop = CropImage.toOvalBitmap(result.getBitmap());
            } else {
                crop = result.getBitmap();
            }

            // Stamps the source density, for example 254 when getPicResolution returned 254.0, or
            // 96 when no arguments arrived.
            crop.setDensity(mDensity);

            // Replaces the shared INPUT_PATH file. The result screen receives that path, so later
            // steps work on the crop instead of the source.
            BmpUtils.saveBmp(crop, PicModeFragment.INPUT_PATH);
            Bundle args = new Bundle();
            args.putString("PIC_EDIT_PIC_PATH", PicModeFragment.INPUT_PATH);
            NavHostFragment.findNavController(PicCropFragment.this)
                    .navigate(R.id.action_PicCropFragment_to_PicEditResultFragment, args);

        } else {
            Log.e("AIC", "Failed to crop image", result.getError());
            Toast.makeText(
                    getActivity(),
                    "Image crop failed: " + result.getError().getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
