/*
 * Shows a picture passed in the fragment arguments and converts it when the user asks. Buttons
 * send reverse, gray, black-and-white, net and dither requests to BmpPresenter, and two sliders
 * send brightness and contrast requests; each request names an input file and one of the fixed
 * output files. The done callbacks load a result with Glide and record its path in
 * mPicFinalOutput, which the next button hands to OutputFileSetupActivity. The mode number
 * checktype and several boolean flags are shared by all handlers, and they decide which fixed file
 * each later step reads. A progress dialog is shown when a request starts and is hidden by the
 * done callbacks.
 */
package cn.com.ralrizo.laser.ui.album;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.presenter.BmpPresenter;
import cn.com.ralrizo.laser.presenter.DownloadPresenter;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.view.BmpMvpViewInterface;
import cn.com.ralrizo.laser.view.DownloadMvpViewInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The two interfaces are how the presenters built in onViewCreated report back; the done methods
 * below are those reports.
 */
public class PicModeFragment extends Fragment implements BmpMvpViewInterface, DownloadMvpViewInterface {
    private static final String TAG = "PicModeFragment";

    /**
     * Request code matched in onRequestPermissionsResult, where a grant reruns the startup gray
     * processing.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    /**
     * Every step writes to one of these fixed files and overwrites the last result.
     * REVERSE_OUTPUT_PATH holds the reversed image, and the reversed black-and-white and reversed
     * net results also go there.
     */
    public static final String INPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/gray_input.bmp";
    public static final String REVERSE_OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/resever_output.bmp";

    /**
     * Besides the gray step, every brightness and contrast release writes here, whatever the mode.
     * So the net button's gray branch and the dither button's adjusted branch read the latest
     * slider result from this file.
     */
    public static final String GRAY_OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/gray_output.bmp";
    /**
     * Written only by the normal black-and-white branch, and read by the sliders in mode 3 when
     * the black-and-white picture was not made from a reversed one.
     */
    private static final String BW_OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/bw_output.bmp";
    /**
     * Output of the normal net branches and of every dither branch. In modes 4 (non-reversed) and
     * 5 the sliders read it as their base picture.
     */
    public static final String FINAL_OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/final_output.bmp";
    /**
     * The source picture, which no step overwrites. Most steps read it so that they start from the
     * original rather than from the previous result. It is assigned only when the fragment has
     * arguments.
     */
    private String mPicPathInput;
    /**
     * Path of the newest result, sent on by the next button. Each handler sets it to the output
     * path before the request runs, and updateIvPicResult sets it again from the callback. Its
     * first value is the same path as FINAL_OUTPUT_PATH.
     */
    private String mPicFinalOutput = Environment.getExternalStorageDirectory().getPath() + "/laser/final_output.bmp";
    public static String YASUO_OUTPATH = Environment.getExternalStorageDirectory().getPath() + "/laser/resever_output_yasuo.bmp";

    private ImageView mIvPicResult;
    private TextView mTvBright;
    private TextView mTvContrast;

    private BmpPresenter mBmpPresenter;
    private DownloadPresenter mDownloadPresenter;
    /**
     * Created on first use in showDialog and reused for every later request.
     */
    private ProgressDialog mProgressDialog;
    SeekBar sbBright;
    SeekBar sbContrast;
    /**
     * The bw, net and dither buttons set it to 3, 4 and 5; gray and reset set it back to 2. Both
     * slider handlers branch on it to pick their input file, so it must always match the picture
     * on screen.
     */
    int checktype = 2;//1反色，2正常
    /**
     * Toggle for the reverse button. At 0 the next press reverses; at 1 the next press either
     * reverses again (if isGray) or returns to gray and sets it back to 0.
     */
    int fansezhuanfanse = 0;
    /**
     * Set by the reverse button and by the sliders' reversed branch, and cleared in onPause.
     */
    boolean isReversecolorToblack = false;
    boolean ishasChangetoWangdian = false;
    boolean isNetFromReversed = false;
    /**
     * Set to true by the gray, reset and back-to-gray reverse presses, and to false by a reverse.
     * While it is true, mode 1 is treated like the normal picture in the bw, net, dither and
     * slider handlers. The startup gray request does not set it.
     */
    boolean isGray = false;
    /**
     * Chooses the slider input in mode 3: REVERSE_OUTPUT_PATH when true, BW_OUTPUT_PATH when
     * false.
     */
    boolean isReserChangeToWhiteandBlack = false;
    /**
     * Set to true when a slider adjusts a normal net picture and to false when it adjusts a
     * reversed one (the brightness slider only). While it is true, a normal dither reads the
     * adjusted GRAY_OUTPUT_PATH instead of the original.
     */
    boolean wangdiantiaose = false;

    public PicModeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pic_mode, container, false);
    }

    /**
     * Builds the presenters, runs the startup conversion, then wires all buttons and sliders. The
     * listeners read the shared mode fields when clicked, not when they are registered.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIvPicResult = view.findViewById(R.id.iv_pic_result);
        mBmpPresenter = new BmpPresenter(getActivity(), this);
        mDownloadPresenter = new DownloadPresenter(getActivity(), this);
//        刚进入界面，进行灰度处理
        Bundle bundle = getArguments();
        // Arguments only decide whether the startup processing runs. The source path is the
        // bundle's picture, or the constant INPUT_PATH when the bundle names none.
        if (bundle != null) {
            // The next button reuses the same key when it passes the result to
            // OutputFileSetupActivity.
            String input_path = bundle.getString("PIC_EDIT_PIC_PATH");
            if (input_path != null) {
                mPicPathInput = input_path;
                Log.i(TAG, "mPicPathInput = " + mPicPathInput);

            } else {
                mPicPathInput = INPUT_PATH;
                Log.i(TAG, "mPicPathInput = " + mPicPathInput);
            }
            if (mPicPathInput != null) {
                try {
                    // The && order means isBmpBW runs only on a file already found to be a bmp. A
                    // picture that is already black-and-white is shown as it is and becomes the
                    // result. Any Throwable from these checks is only printed, and the view stays
                    // empty.
                    if (BmpUtils.isBmpFile(mPicPathInput) && BmpUtils.isBmpBW(mPicPathInput)) {

                        Log.i(TAG, "already BW bmp, no need to gray process");
                        Glide.with(this.getContext()).asBitmap().load(mPicPathInput)
                                .apply(new RequestOptions().skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                                .into(mIvPicResult);
                        // With no processing, the next button passes the original path itself.
                        mPicFinalOutput = mPicPathInput;

                    } else {
                        // The dialog is hidden when onGrayDone delivers the result.
                        showDialog(true);
                        mPicFinalOutput = GRAY_OUTPUT_PATH;
                        mBmpPresenter.grayRequest(mPicPathInput, mPicFinalOutput);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

//         下一步
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands on whatever result was produced last, or the original picture if the
                // startup check found it already black-and-white.
                Intent intent = new Intent(getActivity(), OutputFileSetupActivity.class);
                intent.putExtra("PIC_EDIT_PIC_PATH", mPicFinalOutput);
                startActivity(intent);
            }
        });
//        反色
        view.findViewById(R.id.reverse_color_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(true);
                // This is set to 1 even when the press below converts back to gray. isGray is what
                // makes later steps treat that case as normal.
                checktype = 1;
                // Worked example: the first press reverses (toggle 0 to 1, isGray false). The
                // second press finds isGray false, makes gray and sets the toggle to 0. The third
                // press reverses again. If the gray button is pressed while the toggle is 1, the
                // next press reverses and leaves the toggle at 1.
                if (fansezhuanfanse == 0) {
                    String input_path = mPicPathInput;
                    mPicFinalOutput = REVERSE_OUTPUT_PATH;
                    mBmpPresenter.reserveRequest(input_path, mPicFinalOutput);
                    isReversecolorToblack = true;
                    fansezhuanfanse = 1;
                    Log.e(TAG, "正常转成反色图"+REVERSE_OUTPUT_PATH);
                    isGray = false;
                } else if (fansezhuanfanse == 1) {
                    if (isGray) {
                        String input_path = mPicPathInput;
                        mPicFinalOutput = REVERSE_OUTPUT_PATH;
                        mBmpPresenter.reserveRequest(input_path, mPicFinalOutput);
                        fansezhuanfanse = 1;
                        Log.e(TAG, "灰度图_正常图转反色图");
                        isGray = false;
                    } else {
                        String input_path = mPicPathInput;
                        mPicFinalOutput = GRAY_OUTPUT_PATH;
                        mBmpPresenter.grayRequest(input_path, mPicFinalOutput);
                        isGray = true;
                        fansezhuanfanse = 0;
                        Log.e(TAG, "反色反转成正常图>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                    }
                }
            }
        });
//        黑白
        view.findViewById(R.id.btn_bw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(true);
                // Both branches read the original input. The last argument is 0 on the reversed
                // branch and 1 on the normal branch, and only the reversed result overwrites
                // REVERSE_OUTPUT_PATH. As for net and dither, a reverse pressed back to gray
                // (isGray) counts as normal.
                if (checktype == 1 && !isGray) {//反色要转黑白
                    checktype = 3;
                    String input_path = mPicPathInput;
                    mPicFinalOutput = REVERSE_OUTPUT_PATH;
                    mBmpPresenter.bwRequest(input_path, mPicFinalOutput, 0);
                    isReserChangeToWhiteandBlack = true;
                    Log.e(TAG, "反色转黑白图成功。。。");

                } else {//正常转黑白
                    checktype = 3;
                    String input_path = mPicPathInput;
                    mPicFinalOutput = BW_OUTPUT_PATH;
                    mBmpPresenter.bwRequest(input_path, mPicFinalOutput, 1);
                    isReserChangeToWhiteandBlack = false;
                    Log.e(TAG, "正常图转黑白图成功。。。");

                }
            }
        });
//        灰度
        view.findViewById(R.id.btn_gray).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(true);
                // The reverse toggle is left alone, so a later reverse press takes its isGray
                // branch if the toggle is still 1.
                checktype = 2;
                String input_path = mPicPathInput;
                mPicFinalOutput = GRAY_OUTPUT_PATH;
                mBmpPresenter.grayRequest(input_path, mPicFinalOutput);
                isGray = true;
                Log.e(TAG, "正常转灰度" + GRAY_OUTPUT_PATH);
            }
        });
//        网点图
        view.findViewById(R.id.btn_net).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "开始转网点图》》》》》》");
                // The three branches pass the same fixed numeric arguments; only the input, the
                // output and the last flag differ.
                showDialog(true);
                // This branch is reached only when the last reverse press really reversed, because
                // a press that returns to gray sets isGray and the gray and reset buttons change
                // checktype. It reads and writes REVERSE_OUTPUT_PATH, so the reversed picture is
                // replaced by its net version.
                if (checktype == 1 && !isGray) {//用反色图转网点
                    checktype = 4;
                    String input_path = REVERSE_OUTPUT_PATH;
                    mPicFinalOutput = REVERSE_OUTPUT_PATH;
                    mBmpPresenter.netRequest(input_path, 45, 0.2f, mPicFinalOutput, 0);
                    Log.e(TAG, "用反色图转网点——获取到的路径1：" + REVERSE_OUTPUT_PATH);
                    Log.e(TAG, "用反色图转网点");
                    ishasChangetoWangdian = true;
                    // The sliders check isNetFromReversed to know the net image lives in
                    // REVERSE_OUTPUT_PATH rather than FINAL_OUTPUT_PATH.
                    isNetFromReversed = true;
                } else if (isGray) {//灰度图转网点
                    checktype = 4;
                    Log.e(TAG, "灰度图转网点图》》》》》》");
                    String input_path = GRAY_OUTPUT_PATH;
                    mPicFinalOutput = FINAL_OUTPUT_PATH;
                    Log.e(TAG, "灰度图转网点图——获取到的路径2：" + GRAY_OUTPUT_PATH);

                    mBmpPresenter.netRequest(input_path, 45, 0.2f, mPicFinalOutput, 1);
                    isNetFromReversed = false;
                } else {//原图直接转网点图
                    checktype = 4;
                    Log.e(TAG, "正常转网点图》》》》》》");
                    String input_path = mPicPathInput;
                    mPicFinalOutput = FINAL_OUTPUT_PATH;
                    Log.e(TAG, "正常转网点图——获取到的路径2：" + GRAY_OUTPUT_PATH);

                    mBmpPresenter.netRequest(input_path, 45, 0.2f, mPicFinalOutput, 1);
                    isNetFromReversed = false;
                }
                // The dialog is hidden after one second by this timer, and also by onNetDone;
                // whichever comes first hides it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(false);
                    }
                }, 1000);
            }
        });
//        散点
        view.findViewById(R.id.btn_dither).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(true);
                // REVERSE_OUTPUT_PATH holds whatever reversed result was written last: the
                // reversed, reversed black-and-white or reversed net picture.
                if (checktype == 1 && !isGray) {//反色图转散点
                    checktype = 5;
                    String input_path = REVERSE_OUTPUT_PATH;
                    mPicFinalOutput = FINAL_OUTPUT_PATH;
                    mBmpPresenter.diffDitherRequest(input_path, mPicFinalOutput, 0);
                    Log.e(TAG, "反色转散点_路径：" + REVERSE_OUTPUT_PATH);
                    Log.e(TAG, "反色转散点");
                } else {
                    checktype = 5;
                    // When true, the user has adjusted a normal net picture with the brightness
                    // slider, and GRAY_OUTPUT_PATH holds that adjusted picture.
                    if (wangdiantiaose) {//网点调了调色
                        String input_path = GRAY_OUTPUT_PATH;
                        mPicFinalOutput = FINAL_OUTPUT_PATH;
                        mBmpPresenter.diffDitherRequest(input_path, mPicFinalOutput, 1);
                        Log.e(TAG, "正常转散点_路径11111：" + GRAY_OUTPUT_PATH);

                    } else {
                        String input_path = mPicPathInput;
                        mPicFinalOutput = FINAL_OUTPUT_PATH;
                        mBmpPresenter.diffDitherRequest(input_path, mPicFinalOutput, 1);
                        Log.e(TAG, "正常转散点_路径22222》》》》：" + GRAY_OUTPUT_PATH);
                    }
                }
            }
        });
//        重置
        view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(true);
                // As the gray button does, so the sliders and the next mode start from the gray
                // picture.
                checktype = 2;
                isGray = true;
                String input_path = mPicPathInput;
                mPicFinalOutput = GRAY_OUTPUT_PATH;
                mBmpPresenter.grayRequest(input_path, mPicFinalOutput);
                // setProgress fires onProgressChanged, which rewrites the label, but not
                // onStopTrackingTouch. So resetting the sliders sends no brightness or contrast
                // request.
                sbBright.setProgress(50);
                sbContrast.setProgress(50);
                mTvBright.setText("50%");
                mTvContrast.setText("50%");
            }
        });

        // These views are found after the button listeners are registered. That works because the
        // reset listener reads them only on click.
        mTvBright = view.findViewById(R.id.tv_bright_tips);
        sbBright = view.findViewById(R.id.seekbar_bright);
        sbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "bright percent = " + progressToPercent(seekBar));
                // While the user drags, only the label changes, and it shows the raw progress
                // value. Processing waits for the release.
                mTvBright.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // After 500 ms the runnable picks the current mode's base file and writes to
                // GRAY_OUTPUT_PATH. Every release starts again from that base file rather than
                // from the last adjusted output, so the result reflects only this slider's value.
                showDialog(true);
                Log.e(TAG, "获取到的转换类型onStopTrackingTouch：" + checktype);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Mode 1 with isGray true (a reverse press that went back to gray) reads
                        // the original, as mode 2 does.
                        if (checktype == 1) {//反色
                            if (!isGray) {
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                isReversecolorToblack = true;
                            } else {
                                String input_path = mPicPathInput;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                            }
                        } else if (checktype == 2) {//灰度
                            String input_path = mPicPathInput;
                            mPicFinalOutput = GRAY_OUTPUT_PATH;
                            mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                            Log.e(TAG, "调亮度：checktypechecktypechecktype" + checktype);
                        } else if (checktype == 3) {//黑白
                            // The flag was set by the bw button, so it names the file that holds
                            // the black-and-white picture.
                            if (isReserChangeToWhiteandBlack) {//反色要转黑白
                                checktype = 3;
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "反色转黑白。。。");

                            } else {//正常黑白
                                checktype = 3;
                                String input_path = BW_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "正常转黑白。。。");

                            }
                        } else if (checktype == 4) {//网点图

                            // A reversed net picture lives in REVERSE_OUTPUT_PATH, while a normal
                            // one lives in FINAL_OUTPUT_PATH.
                            if (isNetFromReversed) {//用反色转网点
                                checktype = 4;
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                wangdiantiaose = false;
                                Log.e(TAG, "用反色图转网点");
                                ishasChangetoWangdian = true;
                            } else {//用正常复转网点
                                checktype = 4;
                                Log.e(TAG, "正常转网点图》》》》》》");
                                String input_path = FINAL_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                wangdiantiaose = true;
                            }

                        } else if (checktype == 5) {//散点
                            // In mode 5, FINAL_OUTPUT_PATH holds the dither result written by the
                            // dither button.
                            String input_path = FINAL_OUTPUT_PATH;
                            mPicFinalOutput = GRAY_OUTPUT_PATH;
                            mBmpPresenter.grayBrightRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                        }
                    }
                }, 500);
            }
        });

        mTvContrast = view.findViewById(R.id.tv_contrast_tips);
        sbContrast = view.findViewById(R.id.seekbar_contrast);
        sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "contrast percent = " + progressToPercent(seekBar));
                mTvContrast.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                showDialog(true);
                Log.e(TAG, "获取到的转换类型onStopTrackingTouch_sbContrast：" + checktype);
                // Chooses inputs the same way as the brightness slider, but it never changes
                // wangdiantiaose, so only brightness releases decide what the dither button reads
                // later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (checktype == 1) {//反色
                            if (!isGray) {
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                isReversecolorToblack = true;
                                Log.e(TAG, "反色原图调对比度");
                            } else {
                                String input_path = mPicPathInput;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "反色转灰度调对比度");
                            }
                        } else if (checktype == 2) {//灰度
                            String input_path = mPicPathInput;
                            mPicFinalOutput = GRAY_OUTPUT_PATH;
                            mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                            Log.e(TAG, "调对比度");
                        } else if (checktype == 3) {//黑白
                            if (isReserChangeToWhiteandBlack) {//反色要转黑白
                                checktype = 3;
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "反色转黑白。。。");

                            } else {//正常黑白
                                checktype = 3;
                                String input_path = BW_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "正常转黑白。。。");

                            }
                        } else if (checktype == 4) {//网点图

                            if (isNetFromReversed) {//用反色转网点
                                checktype = 4;
                                String input_path = REVERSE_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                                Log.e(TAG, "用反色图转网点");
                                ishasChangetoWangdian = true;
                            } else {//用正常复转网点
                                checktype = 4;
                                Log.e(TAG, "正常转网点图》》》》》》");
                                String input_path = FINAL_OUTPUT_PATH;
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                            }

                        } else if (checktype == 5) {//散点
                            String input_path = FINAL_OUTPUT_PATH;
                            mPicFinalOutput = GRAY_OUTPUT_PATH;
                            mBmpPresenter.grayContrastRequest(input_path, mPicFinalOutput, progressToPercent(seekBar));
                        }
                    }
                }, 500);
            }


        });
    }

    /**
     * 进度条位置转比例百分比值
     *
     * @param seekBar seekbar
     * @return 比例
     */
    private double progressToPercent(SeekBar seekBar) {
        // Maps progress so that the middle is 0, the start -1 and the end 1. Worked example with
        // max 100: progress 75 gives (75-50)/50 = 0.5, and 0 gives -1. max/2 is integer division,
        // so with max 101 a full bar gives 51/50 = 1.02. With max below 2 the divisor is 0, and
        // the double division yields infinity or NaN rather than throwing.
        return (double) (seekBar.getProgress() - seekBar.getMax() / 2) / (seekBar.getMax() / 2);
    }

    /**
     * Every output path is fixed and overwritten, so both Glide caches are skipped; otherwise the
     * same path could show an older bitmap. A null path shows a toast and leaves mPicFinalOutput
     * at the path set when the request started.
     */
    private void updateIvPicResult(String outPath) {
        if (outPath != null) {
            Glide.with(this.getContext()).asBitmap().load(outPath)
                    .apply(new RequestOptions().skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(mIvPicResult);
            mPicFinalOutput = outPath;
        } else {
            Toast.makeText(getContext(), "Transform fail!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only one dialog exists. It is not cancelable, so it stays until a callback or the net timer
     * hides it.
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

    /**
     * Each done callback that carries a path shows it, records it as the result and hides the
     * dialog.
     */
    @Override
    public void onReserDone(String outPath) {
        updateIvPicResult(outPath);
        showDialog(false);
    }

    @Override
    public void onBwDone(String outPath) {
        updateIvPicResult(outPath);
        showDialog(false);
    }

    @Override
    public void onGrayDone(String outPath) {
        updateIvPicResult(outPath);
        showDialog(false);
    }

    @Override
    public void onCarveDone(String outPath) {

    }

    @Override
    public void onResolutionDone(boolean result) {

    }

    @Override
    public void onNetDone(String outPath) {
        updateIvPicResult(outPath);
        showDialog(false);
    }

    @Override
    public void onDitherDone(String outPath) {
        updateIvPicResult(outPath);
        showDialog(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only this flag resets on pause. checktype and the other flags keep their values, so the
        // sliders go on from the picture shown when the page returns.
        isReversecolorToblack = false;//从page退出重置反色标志位
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides a dialog that is still showing so that it does not outlive the view.
        showDialog(false);
        mBmpPresenter.detachView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 0 is handled. A grant runs the same check as the startup path: show a
        // black-and-white bmp directly, or else request gray processing. mPicPathInput is non-null
        // only if the fragment had arguments.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
//                    权限已授予，直接进行灰度处理

                    if (mPicPathInput != null) {
                        try {
                            if (BmpUtils.isBmpFile(mPicPathInput) && BmpUtils.isBmpBW(mPicPathInput)) {
                                Log.i(TAG, "already BW bmp, no need to gray process");
                                Glide.with(this.getContext()).asBitmap().load(mPicPathInput)
                                        .apply(new RequestOptions().skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                                        .into(mIvPicResult);
                                mPicFinalOutput = mPicPathInput;
                            } else {
                                showDialog(true);
                                mPicFinalOutput = GRAY_OUTPUT_PATH;
                                mBmpPresenter.grayRequest(mPicPathInput, mPicFinalOutput);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                } else {
                    // A denial only logs; the view stays empty and no request is sent.
                    Log.e(TAG, "权限被拒绝");
                }
                return;
            }
        }
    }
}
