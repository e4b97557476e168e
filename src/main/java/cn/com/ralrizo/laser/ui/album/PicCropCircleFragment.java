/*
 * Shows the picture named by the "PIC_EDIT_PIC_PATH" argument in an oval crop view. On the next
 * button it crops the picture asynchronously, flattens the oval onto an opaque white bitmap that
 * carries the source density, saves it to PicModeFragment.INPUT_PATH, and opens the result screen
 * with that path. The crop view reports both load completion and crop completion back to this
 * fragment through its two listener interfaces, which are registered in initViews and cleared in
 * onDetach. The rectangle button hands the same source path to the rectangular crop screen, and
 * cancel pops back.
 */
package cn.com.ralrizo.laser.ui.album;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class PicCropCircleFragment extends Fragment implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private static final String TAG = PicCropCircleFragment.class.getSimpleName();
    private CropImageView mCropImageView;
    /**
     * Density stamped on the saved bitmaps. It stays 96 when no arguments arrive; otherwise it
     * becomes the value from BmpUtils.getPicResolution for the source file, truncated to int.
     */
    private int mDensity = 96;//默认分辨率

    /**
     * Source file path from the arguments. It is null when no arguments were given, and it is
     * passed on unchanged to the rectangle crop screen.
     */
    public String mPicPathInput;

    public PicCropCircleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_crop_circle, container, false);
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
     * Wires the crop view and the three buttons. Loading starts only when arguments exist; with
     * none, the view stays empty and mPicPathInput stays null.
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
            // Decoding runs asynchronously, and its outcome, whether success or error, arrives in
            // onSetImageUriComplete.
            mCropImageView.setImageUriAsync(uri);
        }

        // 设置为圆形裁剪
        mCropImageView = view.findViewById(R.id.cropImageView);
        // The OVAL shape makes handleCropResult take the toOvalBitmap branch and draw the white
        // backing.
        mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnCropImageCompleteListener(this);

        view.findViewById(R.id.btn_crop_rect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("PIC_EDIT_PIC_PATH", mPicPathInput);
                // Passes the original source path rather than any cropped file, so the rectangle
                // screen starts again from the untouched image.
                NavHostFragment.findNavController(PicCropCircleFragment.this)
                        .navigate(R.id.action_PicCropCircleFragment_to_PicCropFragment, args);
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavHostFragment.findNavController(PicCropCircleFragment.this)
                        .navigateUp();
            }
        });

        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the asynchronous crop. The result comes back through onCropImageComplete,
                // which does the saving and the navigation.
                mCropImageView.getCroppedImageAsync();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing both listeners means load or crop results that finish after detach no longer
        // reach this fragment.
        if(mCropImageView != null) {
            mCropImageView.setOnSetImageUriCompleteListener(null);
            mCropImageView.setOnCropImageCompleteListener(null);
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen. The cast chain below needs an AppCompatActivity
        // host whose action bar has a custom view containing tv_title; otherwise it throws.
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
        // A load failure only shows a toast. The screen stays open with an empty crop view, and
        // next would then report a crop error.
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
        // On success the crop is stamped with the density, flattened onto white, saved, and
        // followed by navigation. On failure nothing is written and the screen stays.
        if (result.getError() == null) {
            Bitmap crop = null;
            // 在圆形裁剪模式下，裁剪完的图片需要加上白色的背景颜色
            if (mCropImageView.getCropShape() == CropImageView.CropShape.OVAL) {
                // toOvalBitmap masks the rectangular crop to an oval, leaving the corners outside
                // it transparent.
                crop = CropImage.toOvalBitmap(result.getBitmap());
            } else {
                crop = result.getBitmap();
            }

            // 设置图片分辨率
            crop.setDensity(mDensity);

            // The target has the same size as the crop: a 300x200 crop gives a 300x200 ARGB_8888
            // target, so drawing at 0,0 covers it exactly.
            Bitmap dstBmp = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);

            // 设置图片分辨率
            dstBmp.setDensity(mDensity);

            Canvas canvas = new Canvas(dstBmp);
            // White is painted first so that the transparent corners outside the oval come out
            // white in the saved file.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(crop, 0, 0, null);

            Log.i(TAG, "mDensity = " + mDensity);
            // Overwrites the shared INPUT_PATH file. The next screen is given that path, not the
            // original source path.
            BmpUtils.saveBmp(dstBmp, PicModeFragment.INPUT_PATH);

            Bundle args = new Bundle();
            args.putString("PIC_EDIT_PIC_PATH", PicModeFragment.INPUT_PATH);
            NavHostFragment.findNavController(PicCropCircleFragment.this)
                    .navigate(R.id.action_PicCropCircleFragment_to_PicEditResultFragment, args);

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
