/*
 * Shows the current picture, lets the user pick a resolution, and on next stores it in
 * MyApplication.resolution and moves to the mode screen. Files that are not BMP are first
 * converted to PicModeFragment.INPUT_PATH. The current picture path is kept by the host activity
 * through PicEditResultCallback, and arguments arriving from the crop screens overwrite it.
 * Conversion goes through TransToBmpFilePresenter while a non-cancelable progress dialog is shown;
 * the MvpView callback transferDone then hides the dialog and navigates. The resolution field
 * starts from the value saved in PreferenceUtils, or 254. Each preset in the picker also sets
 * MyApplication.jingdu, and onDestroy puts both back to 254 and its paired value.
 */
package cn.com.ralrizo.laser.ui.album;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.presenter.TransToBmpFilePresenter;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.PreferenceUtils;
import cn.com.ralrizo.laser.view.ChooseResolveDialog;
import cn.com.ralrizo.laser.view.MvpView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import org.devio.takephoto.app.TakePhotoFragment;
import org.devio.takephoto.model.TResult;

/**
 * 选择分辨率 并跳转到模式界面
 */
public class PicEditResultFragment extends TakePhotoFragment implements MvpView {
    private static final String TAG = PicEditResultFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach. Its getPicPath and setPicPath hold the current picture path
     * used by every button and callback.
     */
    private PicEditResultCallback mCallback;
    private ImageView mIvPic;
    private Button sure_btn;
    String pathtext= Environment.getExternalStorageDirectory().getPath() + "/laser/gray_output.bmp";
    String inpathtext=Environment.getExternalStorageDirectory().getPath() + "/laser/gray_input.bmp";

    /**
     * Built on first show and reused afterwards.
     */
    private ProgressDialog mProgressDialog;
    private EditText image_resize_edittext;
    private Uri mUriCropOutput;
    /**
     * Created in onViewCreated with this fragment as its view, and detached in onDestroy.
     */
    private TransToBmpFilePresenter transToBmpFilePresenter;
    int resolution_num;
    /**
     * Rebuilt on each picker click and kept in a field so that its listener methods can dismiss
     * it.
     */
    ChooseResolveDialog chooseResolveDialog;
    Button other_resolving_power_btn;
    boolean iscrop = false;

    public PicEditResultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_edit_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing this as the view lets the presenter reach transferDone once conversion finishes.
        transToBmpFilePresenter = new TransToBmpFilePresenter(this);



        mIvPic = view.findViewById(R.id.iv_pic);
        image_resize_edittext=view.findViewById(R.id.image_resize_edittext);
        //分辨率数值增加一个按钮。点击这个按钮弹出分辨率选择框。
        other_resolving_power_btn=view.findViewById(R.id.other_resolving_power_btn);
        Log.e(TAG, "onViewCreated》》》SaveData254");


        //跳转到下一个界面
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            // An empty or non-numeric field is refused with a toast. The parsed value becomes the
            // app-wide MyApplication.resolution.
            @Override
            public void onClick(View v) {
                //保存分辨率的数值
                int resolution;
                try {
                    // Any integer passes, including zero or negative values. Surrounding spaces
                    // make parseInt throw, which leads to the toast.
                    resolution=Integer.parseInt(image_resize_edittext.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), getString(R.string.input_data_invalid), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The value is stored before any conversion starts, so it is already set whether
                // the BMP branch or the conversion branch follows.
                MyApplication.resolution=resolution;//讲修改过的分辨率赋值给应用内变量。


                /****格式保存转换    整张大图直接生成为bmp格式即可****/
                if (!BmpUtils.isBmpFile(mCallback.getPicPath())) {
                    Log.i(TAG, "save other format file to bitmap format");
                    Log.e(TAG,"获取到的图片保存路径："+PicModeFragment.INPUT_PATH);
                    // Conversion writes to INPUT_PATH. Navigation waits for transferDone, and the
                    // non-cancelable dialog blocks the screen meanwhile.
                    transToBmpFilePresenter.request(mCallback.getPicPath(), PicModeFragment.INPUT_PATH);
                    showDialog(true);

                } else {
                    Log.i(TAG, "bitmap file, do noting.");
                    // A BMP file needs no conversion, so the host's current path goes to the mode
                    // screen unchanged.
                    startNext();
                }
                Log.e(TAG,"获取到的图片的路径："+mCallback.getPicPath());

            }
        });


        //点击按钮弹出分辨率选择框
        view.findViewById(R.id.other_resolving_power_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset writes its value to preferences, shows it in the field, sets jingdu
                // and closes the dialog. For example, 508 and 1016 both give 0.05, while 127 and
                // 254 each have their own value.
                chooseResolveDialog=new ChooseResolveDialog(getActivity(), new ChooseResolveDialog.DialogClickListener() {
                    @Override
                    public void on127Click() {
                        PreferenceUtils.SaveData(getActivity(),127);
                        // setText here also fires the text watcher below, just as typing does.
                        image_resize_edittext.setText("127");
                        MyApplication.jingdu=0.19999999999999998;//分辨率修改了，精度默认值随之改变
                        chooseResolveDialog.dismiss();

                    }

                    @Override
                    public void on254Click() {
                        PreferenceUtils.SaveData(getActivity(),254);
                        image_resize_edittext.setText("254");
                        MyApplication.jingdu=0.09999999999999999;//分辨率修改了，精度默认值随之改变
                        chooseResolveDialog.dismiss();
                    }

                    @Override
                    public void on508Click() { //分辨率为508的情况下默认的精度
                        PreferenceUtils.SaveData(getActivity(),508);
                        image_resize_edittext.setText("508");
                        MyApplication.jingdu=0.05;//分辨率修改了，精度默认值就变为0.05
                        chooseResolveDialog.dismiss();
                    }

                    @Override
                    public void on1016Click() {
                        PreferenceUtils.SaveData(getActivity(),1016);
                        image_resize_edittext.setText("1016");
                        MyApplication.jingdu=0.05;//分辨率修改了，精度默认值就变为0.05
                        chooseResolveDialog.dismiss();

                    }
                });
                chooseResolveDialog.show();
            }
        });


        image_resize_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iscrop=true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        //裁剪图片
        view.findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() { //点击裁剪按钮
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle(); //使用Bundle 传递参数
                // The crop screens get the current path and send their result back to this screen
                // as INPUT_PATH through the same argument key.
                args.putString("PIC_EDIT_PIC_PATH", mCallback.getPicPath());
                NavHostFragment.findNavController(PicEditResultFragment.this)
                        .navigate(R.id.action_PicEditResultFragment_to_PicCropFragment, args);
                iscrop=true;
            }
        });

        //添加文字
        view.findViewById(R.id.btn_text).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("PIC_EDIT_PIC_PATH", mCallback.getPicPath());
            NavHostFragment.findNavController(PicEditResultFragment.this)
                    .navigate(R.id.action_PicEditResultFragment_to_PicTextFragment, args);
        });
        // Arguments take priority over the host. A passed-in path, such as INPUT_PATH from a crop
        // screen, is written to the host; otherwise the host's stored path is shown.
        Bundle param = getArguments();

        String path = null;
        if (param != null) {
            path = param.getString("PIC_EDIT_PIC_PATH");
            Log.i(TAG, "path = " + path);
            // Relies on onAttach having already set mCallback.
            mCallback.setPicPath(path);
        } else {
            if (mCallback != null) {
                path = mCallback.getPicPath();
            }
        }
        if(path==null){
            // The fallback path is assigned only for the log below; no image is loaded in this
            // case.
            path=Environment.getExternalStorageDirectory() + "/laser/gray_input.bmp";
        }else{
            // Both caches are skipped because crops keep overwriting the same file path, and a
            // cached copy would show the old picture.
            Glide.with(getContext())
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(mIvPic);

        }

        Log.e(TAG,"获取到的图片的路径_new_pic》》》："+path);


        // 读取保存的分辨率
        int savedResolution= PreferenceUtils.getResolvingData(getActivity());
        Log.e(TAG,"获取到的分辨率PreferenceUtils："+savedResolution);
        if(savedResolution!=0){
            //讲之前保存的内容设置到分辨率弹出框
            image_resize_edittext.setText(""+savedResolution);

            Log.e(TAG,"获取到的精度："+MyApplication.jingdu);

        }else {
            image_resize_edittext.setText("254");

            MyApplication.jingdu=0.09999999999999999;

        }


    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        // A failed take only shows a toast; the host path and the preview stay as they were.
        Toast.makeText(getContext(), "Crop fail. msg = " + msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void takeSuccess(TResult result) {
        // On success the host path becomes the crop output file, and the preview reloads from it
        // while bypassing caches, as in onViewCreated.
        super.takeSuccess(result);

        mCallback.setPicPath(mUriCropOutput.getPath());

        Glide.with(getContext())
                .asBitmap()
                .load(mCallback.getPicPath())
                .apply(new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(mIvPic);
    }

    @Override
    public void transferDone(String path) {
        // The dialog is dismissed before navigating. The host path switches to the converted
        // INPUT_PATH so the mode screen receives the BMP.
        showDialog(false);
        mCallback.setPicPath(PicModeFragment.INPUT_PATH);
        startNext();
    }

    private void startNext(){
        // At this point the host path names a BMP either way: the original BMP, or INPUT_PATH
        // after conversion.
        Bundle args = new Bundle();
        args.putString("PIC_EDIT_PIC_PATH",mCallback.getPicPath());
        NavHostFragment.findNavController(PicEditResultFragment.this)
                .navigate(R.id.action_PicEditResultFragment_to_PicModeFragment, args);
    }

    /**
     * show=true lazily builds one dialog that the user cannot cancel; show=false dismisses it only
     * if it was ever built.
     */
    private void showDialog(boolean show) {
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMessage(getString(R.string.processing));
            }
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Leaving resets the stored resolution to 254 and jingdu to its pair, so the next visit
        // starts from 254 rather than the last choice.
        super.onDestroy();
        /**退出时把分辨率变为254*/
        PreferenceUtils.SaveData(getActivity(),254);
        MyApplication.jingdu=0.09999999999999999;
        // Pairs with the presenter's creation in onViewCreated.
        transToBmpFilePresenter.detachView();
    }

    @Override
    public void onResume() {
        // Needs an AppCompatActivity host whose action bar custom view contains tv_title, or the
        // cast chain below throws.
        super.onResume();

        // 设置标题内容
        TextView tv = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv.setText(R.string.mode_edit);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity implements PicEditResultCallback, and
        // every later use of mCallback depends on this cast.
        mCallback=(PicEditResultCallback)context;
    }



    /**
     * Lets the host activity own the current picture path, so the path outlives this fragment's
     * view.
     */
    public interface PicEditResultCallback {
        String getPicPath();
        void setPicPath(String path);
    }


}
