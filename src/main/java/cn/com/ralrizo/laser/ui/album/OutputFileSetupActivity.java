/*
 * Lets the user set the output file name, size, speed and power for one picture, then either hands
 * them to OutputFileActivity or asks the laser machine for an estimated engraving time. onCreate
 * reads the picture path from the intent, fills the fields from saved settings and reads the
 * picture's dimensions through the shared JniBmpHelper. The next button checks the input and, when
 * the width was edited, rescales the picture asynchronously before nextProcess starts the next
 * screen. The time button connects if needed; after the connection, one MAC_GET_TIME_PARAM request
 * is sent, and the macGet* callbacks fill mCMechanicalInfo until getTimeProcess can run the
 * estimate off the main thread. onResume registers the native listeners and onPause drops the link
 * and unregisters them, so these callbacks are tied to the screen being in the foreground.
 */
package cn.com.ralrizo.laser.ui.album;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.data.CMechanicalInfo;
import cn.com.ralrizo.laser.data.SpeedInter;
import cn.com.ralrizo.laser.helper.JniBmpHelper;
import cn.com.ralrizo.laser.model.GetTimeParamListenerInterface;
import cn.com.ralrizo.laser.model.MAC_ONLINE_OPS;
import cn.com.ralrizo.laser.presenter.BmpPresenter;
import cn.com.ralrizo.laser.presenter.ConnectPresenter;
import cn.com.ralrizo.laser.presenter.GetTimePresenter;
import cn.com.ralrizo.laser.presenter.OnlineOperatePresenter;
import cn.com.ralrizo.laser.presenter.ParamSetupPresenter;
import cn.com.ralrizo.laser.utils.EditTextDoubleNumWatchUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.BaseActivity;
import cn.com.ralrizo.laser.view.BmpMvpViewInterface;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;
import cn.com.ralrizo.laser.view.GetTimeMvpViewInterface;
import cn.com.ralrizo.laser.view.OnlineOperateMvpViewInterface;
import cn.com.ralrizo.laser.view.ParamSetupMvpViewInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 控制台，设置输出到激光机的雕刻参数界面
 */

public class OutputFileSetupActivity extends    BaseActivity implements BmpMvpViewInterface,
                                                                        GetTimeParamListenerInterface,
                                                                        ParamSetupMvpViewInterface,
                                                                        OnlineOperateMvpViewInterface,
                                                                        GetTimeMvpViewInterface,
                                                                        ConnectMvpViewInterface{
    private static final String TAG = OutputFileSetupActivity.class.getSimpleName();

    private BmpPresenter mBmpPresenter;
    private JniBmpHelper mJniBmpHelper;
    private ProgressDialog mProgressDialog;
    private String mPicPath;
    private EditText mEtWidth;
    private ImageView mIvPic;
    private EditText mEtHeight;
    private EditText mEtFileName;
    private EditText mEtSpeed;
    private EditText mEtPower;
    /**
     * Keys under which nextProcess stores values in the Bundle sent to OutputFileActivity.
     */
    public static final String VAR_FILENAME = "VAR_FILENAME";
    public static final String VAR_WIDTH = "VAR_WIDTH";
    public static final String VAR_HEIGHT = "VAR_HEIGHT";
    public static final String VAR_SPEED = "VAR_SPEED";
    public static final String VAR_POWER = "VAR_POWER";
    /**
     * Used only when no speed or power has been saved yet by an earlier nextProcess.
     */
    private static final String DEFAULT_SPEED = "400";
    private static final String DEFAULT_POWER = "30.0";

    private ConnectPresenter mConnectPresenter;
    /**
     * Set true only in isConnected(int), cleared in onPause; decides whether the time button
     * connects first or estimates at once.
     */
    private boolean isConnected = false;        //判断设备是否连接成功
    /**
     * Monitor held while isConnected(int) sets the flag; an empty array serves as a small lock
     * object.
     */
    private Object mConnectLock = new int[0];

    private OnlineOperatePresenter mOnlineOperatePresenter;
    private ParamSetupPresenter mParamSetupPresenter;

    private GetTimePresenter mGetTimePresenter;
    private CMechanicalInfo mCMechanicalInfo;
    private AlertDialog mGetTimeDialog;
    private TextView mTvGetTimeMsg;
    /**
     * True from the moment the time-parameter request is posted until onOperateDone, so repeated
     * isConnected calls post it only once.
     */
    private boolean isDownloading = false;

    private Handler mHandler;

    /**
     * Buffer handed to the online-operation request together with a length of 1.
     */
    private byte[] mBuffer = new byte[1024];

    /**
     * Picture dimensions as reported by the JNI helper; 100.0 only until onCreate or onResume
     * reads the real values.
     */
    private double mWidth = 100.0;
    private double mHeight = 100.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputfile_setup);
        setCustomActionBar();
        init();
        mIvPic = findViewById(R.id.iv_pic);
        Intent intent = getIntent();
        mPicPath = intent.getStringExtra("PIC_EDIT_PIC_PATH");
        Log.e(TAG, "获取到的图片："+mPicPath);
        if(mPicPath != null) {

            // Memory and disk caching are both skipped, so if the file at this path is rewritten,
            // the preview shows what is on disk now.
            Glide.with(this)
                    .asBitmap()
                    .load(mPicPath)
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(mIvPic);

            mEtWidth = findViewById(R.id.et_width);
            mEtHeight = findViewById(R.id.et_height);

            mEtFileName = findViewById(R.id.et_filename);
            // A fresh eight-digit name each time the screen is created.
            mEtFileName.setText(getRandomFileName());

            mEtSpeed = findViewById(R.id.et_speed);
            mEtPower = findViewById(R.id.et_power);

            //读取上一次保存的speed和power
            SharedPreferences sharedPreferences = SettingSharedPreference.getInstance(OutputFileSetupActivity.this);
            // Speed and power come back as the strings nextProcess last saved, or the defaults on
            // first use.
            String speed = sharedPreferences.getString("STR_OUTPUT_SPEED", DEFAULT_SPEED);
            String power = sharedPreferences.getString("STR_OUTPUT_POWER", DEFAULT_POWER);
            mEtSpeed.setText(speed);
            mEtPower.setText(power);

            //设置输入框长度过滤
            EditTextDoubleNumWatchUtil.watchEditView(mEtPower);

            findViewById(R.id.btn_next).setOnClickListener(view-> {
                    if(!isInputDataValid()) {
                        Toast.makeText(OutputFileSetupActivity.this, getString(R.string.input_data_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //如果想要改变图片的分辨率，那么根据对应的宽度重新设定dpi，这里有一个影响，并非最终的图片分辨率，而只是刻绘率，故，传递的是：缩放比，而不是dpi
                    double inputValue = Double.parseDouble(mEtWidth.getText().toString());
                    Log.i(TAG,"inputValue = " + inputValue);
                    Log.i(TAG,"mWidth = " + mWidth);
                    // Example: picture width 100.0, user types 150, so scale 1.5 is requested and
                    // the progress dialog stays up until onResolutionDone; typing 100 formats to
                    // "100.00" on both sides and goes straight to nextProcess.
                    if(isWidthUnchanged(inputValue)){
                        Log.i(TAG,"inputValue == mWidth");
                        nextProcess();
                    }else{
                        Log.i(TAG,"inputValue != mWidth");
                        mBmpPresenter.resolutionRequest(mPicPath,
                                (float) (inputValue / mWidth),      //缩放比
                                MyApplication.resolution);
                        showDialog(true);
                    }
            });

            findViewById(R.id.btn_time).setOnClickListener(view-> {
                    if(!isInputDataValid()) {
                        Toast.makeText(OutputFileSetupActivity.this, getString(R.string.input_data_invalid), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Without a link, a new CMechanicalInfo is made before connecting; the
                    // estimate then starts from the chain onConnectDone, isConnectedAsk,
                    // isConnected and the macGet* callbacks.
                    if (!isConnected) {
                        SharedPreferences sp = SettingSharedPreference.getInstance(OutputFileSetupActivity.this);
                        String ipAddress = sp.getString("STR_IP_ADDRESS", "192.168.0.51");
                        mCMechanicalInfo = new CMechanicalInfo();
                        mConnectPresenter.connectRequest(ipAddress);
                    } else {
                        getTimeProcess();
                    }
                    // Shown in both branches with the processing text; its OK button stays hidden
                    // until a result or a connection failure reveals it.
                    showGetTimeDialog(true, null);
            });

            //获取图片宽高
            mWidth = mJniBmpHelper.getXDimension(mPicPath);
            mHeight = mJniBmpHelper.getYDimension(mPicPath);

            //设置输入框长度过滤
            EditTextDoubleNumWatchUtil.watchEditView(mEtWidth,mEtHeight,mWidth,mHeight);
        }
    }

    private void init() {
        mBmpPresenter = new BmpPresenter(OutputFileSetupActivity.this, this);
        mJniBmpHelper = ((MyApplication)getApplication()).getJniBmpHelper();
        mConnectPresenter = new ConnectPresenter(this, this);
        mOnlineOperatePresenter = new OnlineOperatePresenter(this, this);
        mGetTimePresenter = new GetTimePresenter(this, this);
        mParamSetupPresenter = new ParamSetupPresenter(this, this);
        mCMechanicalInfo = new CMechanicalInfo();
        mHandler = new Handler();
    }

    //获取随机文件名
    private String getRandomFileName() {
        // Each digit is Math.random()*10 cut to an int, so it lies in 0..9; leading zeros are
        // kept, e.g. "04718263".
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < 8; i++) {
            sb.append((int)(Math.random()*10));
        }
        return sb.toString();
    }

    /**
     * Lazily builds one non-cancelable progress dialog and reuses it; hiding before it was ever
     * built does nothing.
     */
    private void showDialog(boolean isShow) {
        if(isShow) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMessage(getString(R.string.processing));
            }
            mProgressDialog.show();
        }else{
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void showGetTimeDialog(boolean isShow, String msg) {
        // Runs on every call, for hiding as well as showing.
        nativeConnectOperateListenerRegister();
        if(isShow) {
            if(mGetTimeDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.time_calculate);
                builder.setView(mTvGetTimeMsg);
                // The lambda reads the field at click time, by which point builder.create() has
                // assigned it.
                builder.setPositiveButton(getString(R.string.ok), (dialogInterface,index)-> mGetTimeDialog.dismiss());
                mGetTimeDialog = builder.create();
            }
            if(msg != null) {
                mGetTimeDialog.setMessage(msg);
            }else{
                mGetTimeDialog.setMessage(getString(R.string.processing));
            }
            mGetTimeDialog.show();
            // getButton is called after show() because an AlertDialog's buttons exist only once it
            // has been shown.
            mGetTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        }else{
            if(mGetTimeDialog != null) {
                mGetTimeDialog.dismiss();
            }
        }
    }

    /**
     * Saves speed and power with commit(), which writes synchronously, so the next screen of this
     * screen finds them on return.
     */
    private void nextProcess() {
        //保存最新的speed和power值
        SharedPreferences.Editor editor = SettingSharedPreference.getInstance(OutputFileSetupActivity.this).edit();
        editor.putString("STR_OUTPUT_SPEED", mEtSpeed.getText().toString());
        editor.putString("STR_OUTPUT_POWER", mEtPower.getText().toString());
        editor.commit();

        Bundle bundle = new Bundle();
        bundle.putString("PIC_EDIT_PIC_PATH",mPicPath);
        bundle.putString(VAR_FILENAME,mEtFileName.getText().toString());
        // These are the picture's dimensions as last read (after rescaling when onResolutionDone
        // called this), not the typed text.
        bundle.putDouble(VAR_WIDTH,mWidth);
        bundle.putDouble(VAR_HEIGHT,mHeight);
        Log.e(TAG, "获取到的宽："+mWidth+"获取到的高："+mHeight);
        // Parsing depends on isInputDataValid having passed; the whole Bundle goes under the same
        // extra key used for the path string in onCreate.
        bundle.putInt(VAR_SPEED,Integer.parseInt(mEtSpeed.getText().toString()));
        bundle.putDouble(VAR_POWER,Double.parseDouble(mEtPower.getText().toString()));
        Intent intent = new Intent(OutputFileSetupActivity.this, OutputFileActivity.class);
        intent.putExtra("PIC_EDIT_PIC_PATH",bundle);
        startActivity(intent);
    }

    /**
     * Checks fields in screen order and moves focus to the first that fails; for each, only an
     * empty string or a value equal to zero fails, e.g. width "0.0" parses to 0 and is rejected.
     */
    private boolean isInputDataValid() {
        if(mEtFileName.getText().toString().equals("")){
            mEtFileName.requestFocus();
            return false;
        }
        String width = mEtWidth.getText().toString();
        if(width.equals("") || Double.parseDouble(width) == 0){
            mEtWidth.requestFocus();
            return false;
        }

        String height = mEtHeight.getText().toString();
        if(height.equals("") || Double.parseDouble(height) == 0){
            mEtHeight.requestFocus();
            return false;
        }

        if(mEtSpeed.getText().toString().equals("") || Integer.parseInt(mEtSpeed.getText().toString()) == 0){
            mEtSpeed.requestFocus();
            return false;
        }
        if(mEtPower.getText().toString().equals("") || Double.parseDouble(mEtPower.getText().toString()) == 0){
            mEtPower.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Replaces the toolbar title with a custom view carrying back, home and Wi-Fi buttons.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.file_setup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View customView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_output_file,null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView,layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView tvTitle = actionBar.getCustomView().findViewById(R.id.tv_title);
        tvTitle.setText(R.string.file_setup);

        actionBar.getCustomView().findViewById(R.id.btn_backward).setOnClickListener(view-> onBackPressed());
        actionBar.getCustomView().findViewById(R.id.btn_home).setOnClickListener(view-> {
            Intent intent = new Intent(OutputFileSetupActivity.this, NavMainActivity.class);
            //清空当前任务栈，在新任务中打开主界面
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        ImageButton btnWifi = findViewById(R.id.btn_wifi);
        btnWifi.setVisibility(View.VISIBLE);
        btnWifi.setOnClickListener(view-> {
            Intent intent = new Intent(OutputFileSetupActivity.this, WifiActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Called after resolutionRequest; on false the progress dialog closes and the user stays on
     * this screen.
     */
    @Override
    public void onResolutionDone(boolean result) {
        showDialog(false);
        if(result) {
            // Re-read so the values passed on reflect the picture after scaling.
            mWidth = mJniBmpHelper.getXDimension(mPicPath);
            mHeight = mJniBmpHelper.getYDimension(mPicPath);
            nextProcess();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the bitmap presenter is detached here.
        mBmpPresenter.detachView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");
        // Re-read on every resume, so returning from the next screen shows the picture's current
        // size, formatted to two decimals (100.0 becomes "100.00" before trimPoint).
        mWidth = mJniBmpHelper.getXDimension(mPicPath);
        mHeight = mJniBmpHelper.getYDimension(mPicPath);
        mEtWidth.setText(EditTextDoubleNumWatchUtil.trimPoint(String.format("%.2f", mWidth)));
        mEtHeight.setText(EditTextDoubleNumWatchUtil.trimPoint(String.format("%.2f", mHeight)));
        // Paired with the unregister calls in onPause.
        nativeGetTimeParamListenerRegister();
        nativeConnectOperateListenerRegister();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The link is dropped whenever the screen leaves the foreground, so the time button
        // reconnects after a return.
        if(isConnected) {
            mConnectPresenter.disconnectRequest();
            isConnected = false;
        }
        nativeGetTimeParamListenerUnregister();
        nativeConnectOperateListenerUnregister();
    }

    /**
     * The result flag is ignored; after 200 ms the presenter is asked whether the link is up.
     */
    @Override
    public void onConnectDone(boolean result) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConnectPresenter.isConnectedAsk();
            }
        }, 200);
    }

    @Override
    public void isConnectedAsk() {
        // Starts a 5-second deadline; isConnected(int) cancels it if the link comes up in time.
        mHandler.postDelayed(connectFailRunnable, 5000);
    }

    /**
     * mGetTimeDialog already exists here, since the time button showed it before connecting.
     */
    Runnable connectFailRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isConnected) {
                mGetTimeDialog.setMessage(getString(R.string.connect_fail));
                mGetTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Not an override; it marks the link as up, stops the failure timer and posts the
     * time-parameter request once.
     */
    public void isConnected(int nState) {
        Log.i(TAG,"isConnected");
        synchronized (mConnectLock) {
            isConnected = true;
        }
        mHandler.removeCallbacks(connectFailRunnable);
        if(!isDownloading) {
            isDownloading = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The request runs on the Handler's thread; the values it yields are stored
                    // through the macGet* callbacks below.
                    mOnlineOperatePresenter.onlineOperateRequest((byte)1, MAC_ONLINE_OPS.MAC_GET_TIME_PARAM,mBuffer,1);
                }
            });
        }
    }

    /**
     * Compares at the two decimals that onResume gave the field, so an untouched width counts as
     * unchanged.
     */
    private boolean isWidthUnchanged(double inputValue) {
        // Example: mWidth 99.996 and input 100 both format as "100.00" and count as unchanged.
        return String.format("%.2f", inputValue).equals(String.format("%.2f", mWidth));
    }

    private void getTimeProcess() {
        // Runs only once every machine value has arrived. Each macGet* callback calls this, so the
        // estimate starts on the callback that completes the set; a new link starts a new set.
        if(mCMechanicalInfo.isParamOk()) {
            // Runs on a new thread because the file copy and resolutionRequestSync block until
            // done.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts as the original picture and stays so when the width is unchanged.
                    String path = mPicPath;
                    double inputValue = Double.parseDouble(mEtWidth.getText().toString());
                    Log.i(TAG,"inputValue = " + inputValue);
                    Log.i(TAG,"mWidth = " + mWidth);
                    if(isWidthUnchanged(inputValue)){
                        Log.i(TAG,"inputValue == mWidth");
                    }else{
                        Log.i(TAG,"inputValue != mWidth");

                        //复制一份图片用于计算时间
                        File srcFile = new File(mPicPath);
                        String parent = srcFile.getParent();
                        // The scaled copy goes beside the original, so the original keeps the size
                        // nextProcess relies on.
                        path = parent + File.separator + "_get_time.bmp";
                        Log.i(TAG,"dstPath = " + path);
                        File dstFile = new File(path);
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = new FileInputStream(srcFile);
                            os = new FileOutputStream(dstFile);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) != -1) {
                                os.write(buffer, 0, length);
                            }
                            is.close();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //如果想要改变图片的分辨率，那么根据对应的宽度重新设定dpi，这里有一个影响，并非最终的图片分辨率，而只是刻绘率，故，传递的是：缩放比，而不是dpi
                        mBmpPresenter.resolutionRequestSync(path,
                                (float) (inputValue / mWidth),      //缩放比
                                258);
                    }

                    SharedPreferences sp = SettingSharedPreference.getInstance(getApplicationContext());
                    // Coordinate type defaults to 1 and location type to 0 when unset; both are
                    // cast to char for the setters.
                    int coorType = sp.getInt("STR_COOR_TYPE", 1);
                    int locationType = sp.getInt("STR_LOCATION_TYPE", 0);
                    Log.i(TAG,"coorType" + coorType);
                    mParamSetupPresenter.setUpCoorType((char) coorType);
                    Log.i(TAG,"locationType" + locationType);
                    mParamSetupPresenter.setUpLocationType((char) locationType);
                    int speed = Integer.parseInt(mEtSpeed.getText().toString());
                    mParamSetupPresenter.setUpSpeed(speed);
                    double power = Double.parseDouble(mEtPower.getText().toString());
                    Log.i(TAG,"gRunPower = " + power);
                    mParamSetupPresenter.setUpPower(power);
                    // Speed intervals are stored as JSON; when unset, a default SpeedInter is
                    // serialized and parsed straight back.
                    String speedJson = sp.getString("STR_SPEED_INTER", new Gson().toJson(new SpeedInter()));
                    SpeedInter si = new Gson().fromJson(speedJson, SpeedInter.class);
                    mParamSetupPresenter.setSpeedInter(si.toArrayList());
                    // Output goes to the input path plus "_temp", e.g. ".../_get_time.bmp_temp".
                    mGetTimePresenter.getTimeRequest(path, path + "_temp", mCMechanicalInfo, MyApplication.jingdu);
                }
            }).start();
        }
    }

    /**
     * Left empty: nothing on this screen reacts to these image results.
     */
    @Override
    public void onCarveDone(String path) {

    }

    @Override
    public void onDitherDone(String path) {

    }

    @Override
    public void onBwDone(String path) {

    }

    @Override
    public void onGrayDone(String path) {

    }

    @Override
    public void onNetDone(String path) {

    }

    @Override
    public void onReserDone(String path) {

    }

    /**
     * Each setter stores one machine value and tries getTimeProcess again; the estimate starts
     * only on the callback that completes the set.
     */
    @Override
    public void macGetXMinSpeed(double value) {
        mCMechanicalInfo.set_x_min_speed(value);
        getTimeProcess();
    }

    @Override
    public void macGetYMinSpeed(double value) {
        mCMechanicalInfo.set_y_min_speed(value);
        getTimeProcess();
    }

    @Override
    public void macGetSpeedRate(double value) {
        mCMechanicalInfo.set_speed_rate(value);
        getTimeProcess();
    }

    @Override
    public void macGetXAcceleration(double value) {
        mCMechanicalInfo.set_x_acceleration(value);
        getTimeProcess();
    }

    @Override
    public void macGetYAcceleration(double value) {
        mCMechanicalInfo.set_y_acceleration(value);
        getTimeProcess();
    }

    @Override
    public void macGetMinAcc(double value) {
        mCMechanicalInfo.set_min_acc(value);
        getTimeProcess();
    }

    @Override
    public void macGetXAccAcceleration(double value) {
        mCMechanicalInfo.set_x_acc_acceleration(value);
        getTimeProcess();
    }

    @Override
    public void macGetYAccAcceleration(double value) {
        mCMechanicalInfo.set_y_acc_acceleration(value);
        getTimeProcess();
    }

    /**
     * The only integer value among these callbacks.
     */
    @Override
    public void macGetMachineType(int value) {
        mCMechanicalInfo.set_machine_type(value);
        getTimeProcess();
    }

    @Override
    public void onOperateDone(boolean result) {
        Log.i(TAG,"onOperateDone");
        // Cleared regardless of the result, so a later connection can post the request again.
        isDownloading = false;
    }

    @Override
    public void onGetTimeDone(long time) {
        Log.i(TAG,"onGetTimeDone time = " + time);
        // The time is shown as a duration in seconds, in the same dialog, whose OK button is then
        // revealed.
        showGetTimeDialog(true,timeToStr(time));
        mGetTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }

    /**
     * Splits seconds into hours, minutes and seconds, each padded to at least two digits; 3725
     * gives h=1, m=125/60=2, s=5, so "01:02:05", while 360000 gives "100:00:00".
     */
    private String timeToStr(long time) {
        long h = time / 3600;
        long m = (time % 3600) / 60;
        long s = (time % 3600) % 60;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format("%02d", h)).append(":")
                    .append(String.format("%02d", m)).append(":")
                    .append(String.format("%02d", s));
        return stringBuffer.toString();
    }

    /**
     * Implemented in the native library; onResume registers both listeners, onPause removes them,
     * and showGetTimeDialog registers the connect listener again.
     */
    private native boolean nativeGetTimeParamListenerRegister();
    private native boolean nativeGetTimeParamListenerUnregister();
    private native boolean nativeConnectOperateListenerRegister(); //注册连接事件监听
    private native boolean nativeConnectOperateListenerUnregister();    //解绑连接事件监听
}
