/*
 * Output screen that shows the edited picture and its parameters, then sends them to the device
 * and starts a carve and download. A download tap opens a progress dialog, registers the native
 * progress callback and pushes coordinate type, return mode, file name, speed, power and speed
 * intervals through ParamSetupPresenter. If there is no connection yet, it connects first. The
 * callbacks then chain onConnectDone, then isConnectedAsk after 200 ms, then isConnected, which
 * calls download. isConnected and isDownloading are shared between these callbacks and the dialog
 * under mConnectLock. Progress arrives through sendDlProgress and is applied on the main thread by
 * DownloadHandler, while onResume and onPause pair the wake lock and the native listener.
 */
package cn.com.ralrizo.laser.ui.album;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.data.SpeedInter;
import cn.com.ralrizo.laser.helper.JniBmpHelper;
import cn.com.ralrizo.laser.presenter.ConnectPresenter;
import cn.com.ralrizo.laser.presenter.DownloadPresenter;
import cn.com.ralrizo.laser.presenter.ParamSetupPresenter;
import cn.com.ralrizo.laser.ui.handle.FileNameActivity;
import cn.com.ralrizo.laser.utils.EditTextDoubleNumWatchUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.BaseActivity;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;
import cn.com.ralrizo.laser.view.DownloadMvpViewInterface;
import cn.com.ralrizo.laser.view.ParamSetupMvpViewInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

public class OutputFileActivity extends BaseActivity implements DownloadMvpViewInterface,
        ParamSetupMvpViewInterface,
        ConnectMvpViewInterface {
    private static final String TAG = OutputFileActivity.class.getSimpleName();
    /**
     * Defaults; the intent bundle replaces these in onCreate when it is present.
     */
    private String mFileName = "12345678";
    private int mSpeed = 400;
    private double mPower = 30;

    private JniBmpHelper mJniBmpHelper;

    private Handler mHandler;
    private DownloadPresenter mDownloadPresenter;
    private ConnectPresenter mConnectPresenter;
    private ParamSetupPresenter mParamSetupPresenter;

    /**
     * Set only by isConnected() and cleared by the cancel button and onPause; a false value makes
     * the next tap go through connectRequest.
     */
    private boolean isConnected = false;
    /**
     * An empty array used only as a monitor object for the connection and download flags.
     */
    private Object mConnectLock = new int[0];

    /**
     * Limits download() to one carve request per tap. Each tap resets it to false, and it becomes
     * true once a carve is requested or Cancel is pressed, so a connect that finishes afterwards
     * starts nothing.
     */
    private boolean isDownloading = false;

    private String mPicPath;
    private ImageView mIvPic;

    private ProgressDialog mProgressDialog;
    /**
     * Built in init on the UI thread, so its messages are handled on the main looper whatever
     * thread sends them.
     */
    private DownloadHandler mDlHandler;

    //退出当前activity的时候释放资源
    private PowerManager.WakeLock mWakeLock;

    String originBitmapPath = Environment.getExternalStorageDirectory().getPath() + "/laser/resever_output_new.bmp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputfile);
        // Keeps the display on while the screen is open, for example during a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化上方标题栏
        setCustomActionBar();
        //初始化一些变量
        init();

        mIvPic = findViewById(R.id.iv_pic);
        //获取打印的图片的url   使用bundle获取数据
        Bundle bundle = getIntent().getBundleExtra("PIC_EDIT_PIC_PATH");
        if (bundle != null) {
            mPicPath = bundle.getString("PIC_EDIT_PIC_PATH");
            // Skipping both caches makes a file rewritten at the same path load fresh rather than
            // show an older decoded copy.
            if (mPicPath != null) Glide.with(this).asBitmap().load(mPicPath)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(mIvPic);

            Log.e(TAG, "获取到的文件的路径：" + originBitmapPath);

            mFileName = bundle.getString("VAR_FILENAME");

            //显示文件名和参数
            EditText et_filename = findViewById(R.id.et_filename);
            et_filename.setText(mFileName);
            double width = bundle.getDouble("VAR_WIDTH");
            // The value is formatted to two decimals first, for example 12.5 becomes "12.50", and
            // then trimPoint is applied.
            String strWidth = String.format("%.2f", width);
            EditText et_width = findViewById(R.id.et_width);
            et_width.setText(EditTextDoubleNumWatchUtil.trimPoint(strWidth));

            double height = bundle.getDouble("VAR_HEIGHT");
            String strHeight = String.format("%.2f", height);
            EditText et_height = findViewById(R.id.et_height);
            et_height.setText(EditTextDoubleNumWatchUtil.trimPoint(strHeight));

            // Bundle.getInt gives 0 when the key is missing, so the speed shown would then be 0.
            mSpeed = bundle.getInt("VAR_SPEED");
            EditText et_speed = findViewById(R.id.et_speed);
            et_speed.setText(String.valueOf(mSpeed));

            mPower = bundle.getDouble("VAR_POWER");
            EditText et_power = findViewById(R.id.et_power);
            // String.valueOf on a double always shows a decimal part, for example 30 becomes
            // "30.0".
            et_power.setText(String.valueOf(mPower));
        }

        View btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDownloading = false;

                // One dialog is reused for every tap and reset to 0 progress each time.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(OutputFileActivity.this);
                }

                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMessage(getString(R.string.downloading));
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel drops the progress callback and the connection only when
                                // connected. The next tap then goes through a fresh connect. A
                                // connect still under way starts no carve request for this tap.
                                mProgressDialog.cancel();
                                synchronized (mConnectLock) { isDownloading = true; }
                                if (isConnected) {
                                    nativeDlProgressCbUnregister();
                                    mConnectPresenter.disconnectRequest();
                                    isConnected = false;
                                }
                            }
                        });
                mProgressDialog.show();
                mProgressDialog.setProgress(0);
                // Registered before any connect or carve request, so progress from this tap is not
                // missed.
                nativeDlProgressCbRegister();

                SharedPreferences sp = SettingSharedPreference.getInstance(getApplicationContext());
                //coorType表示坐标系的类型
                int coorType = sp.getInt("STR_COOR_TYPE", 1);
                //locationType表示返回原点的方式
                int locationType = sp.getInt("STR_LOCATION_TYPE", 0);

                Log.i(TAG, "coorType" + coorType);
                mParamSetupPresenter.setUpCoorType((char) coorType);
                Log.i(TAG, "locationType" + locationType);
                mParamSetupPresenter.setUpLocationType((char) locationType);
                FileNameActivity.StaticRow = -1;
                mParamSetupPresenter.setFileName(mFileName);
                Log.e(TAG, "文件的名称 mFileName：" + mFileName);

                mParamSetupPresenter.setUpSpeed(mSpeed);
                mParamSetupPresenter.setUpPower(mPower);

                // When no intervals are saved, a default SpeedInter is serialized and parsed back,
                // so both cases go through the same fromJson path.
                String json = sp.getString("STR_SPEED_INTER", new Gson().toJson(new SpeedInter()));
                SpeedInter inter = new Gson().fromJson(json, SpeedInter.class);
                mParamSetupPresenter.setSpeedInter(inter.toArrayList());

                // When not connected, the download starts later from isConnected(); when already
                // connected, it starts here at once.
                if (!isConnected) {
                    String ip = sp.getString("STR_IP_ADDRESS",
                            "192.168.0.51");
                    Log.i(TAG, "ip address = " + ip);
                    nativeConnectOperateListenerRegister();
                    mConnectPresenter.connectRequest(ip);
                } else {
                    download();
                    Log.e(TAG, "开始下载download。。。");
                }
            }
        });
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.output);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View menuView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_output_file, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(menuView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView default_tv = actionBar.getCustomView().findViewById(R.id.tv_title);
        //Default Tv:
        default_tv.setText(R.string.output);

        View backButton = actionBar.getCustomView().findViewById(R.id.btn_backward);
        backButton.setOnClickListener(v -> onBackPressed());
        View homeButton = actionBar.getCustomView().findViewById(R.id.btn_home);
        homeButton.setOnClickListener(v -> {
            Intent intent = new Intent(OutputFileActivity.this, NavMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        // The button comes from the activity layout, not from the action bar view; it is made
        // visible and opens WifiActivity.
        ImageButton wifiBtn = findViewById(R.id.btn_wifi);
        wifiBtn.setVisibility(View.VISIBLE);

        wifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OutputFileActivity.this, WifiActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Removing every pending post also drops the 5-second timeout and the delayed connection
        // check, so neither runs after the activity is gone.
        mDownloadPresenter.detachView();
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void init() {
        mDlHandler = new DownloadHandler();
        mDownloadPresenter = new DownloadPresenter(this, this);
        mParamSetupPresenter = new ParamSetupPresenter(this, this);
        mConnectPresenter = new ConnectPresenter(this, this);

        mHandler = new Handler();

        Log.i(TAG, "onCreate");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off; it is acquired in
        // onResume and released in onPause.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "laser:output_wakelock");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister and the release in onPause. Leaving the screen also drops
        // any connection, so the next download tap reconnects.
        nativeConnectOperateListenerRegister();
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isConnected) {
            mConnectPresenter.disconnectRequest();
            isConnected = false;
        }
        nativeConnectOperateListenerUnregister();
        mWakeLock.release();
    }

    @Override
    public void onConnectDone(boolean success) {
        Log.i(TAG, "onConnectDone");
        // Whatever the value of success, the presenter is asked about the connection state 200 ms
        // later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConnectPresenter.isConnectedAsk();
            }
        }, 200L);
    }

    @Override
    public void isConnectedAsk() {
        Log.i(TAG, "isConnectedAsk");
        // Arms a 5-second timeout. If isConnected() has not run by then, the dialog message
        // changes to the connect-failure text; isConnected() removes this pending post.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected)
                    mProgressDialog.setMessage(getString(R.string.connect_fail));
            }
        }, 5000L);
    }

    /**
     * Marks the link as up and starts the download; errno is not read.
     */
    public void isConnected(int errno) {
        Log.i(TAG, "isConnected");
        synchronized (mConnectLock) {
            isConnected = true;
        }
        // Clears every pending post on mHandler, including the 5-second timeout and any check
        // still waiting.
        mHandler.removeCallbacksAndMessages(null);
        download();
    }

    private void download() {
        synchronized (mConnectLock) {
            // Checked under the lock, so a Cancel tap or a second call after the carve was already
            // requested starts no further carve.
            if (!isDownloading) {
                final String picPath = mPicPath;
                final String carve = Environment.getExternalStorageDirectory() +
                        "/laser/carve_output.out";
                isDownloading = true;
                Log.e(TAG, "获取到的精度参数：" + MyApplication.jingdu);
                // Takes the edited picture path, a fixed output file under external storage, and
                // the static MyApplication.jingdu value.
                mDownloadPresenter.carveRequest(picPath, carve, MyApplication.jingdu);
            }
        }
    }

    @Override
    public void onCarveDone(String filepath) {
        synchronized (mConnectLock) {
        }
    }

    /**
     * Simulates a transfer on a background thread: it sends 1, 2, … up to 100 every 100 ms, and
     * after 100 is sent i becomes 101 and the loop ends, so the last message dismisses the dialog.
     */
    private void dlProgressTest() {
        new Thread(new Runnable() {
            int i = 1;
            boolean tread_loop = true;

            @Override
            public void run() {
                while (tread_loop == true) {

                    try {
                        // 每隔0.1秒发送一次进度
                        Thread.sleep(100);
                        sendDlProgress(i++);
                        if (i > 100) {
                            tread_loop = false;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread, because it only posts to the main-looper handler. For
     * example, 57 sets the bar to 57, 100 or more dismisses the dialog, and a negative value keeps
     * the default what of 0, which the handler ignores.
     */
    public void sendDlProgress(int progress) {
        Message msg = mDlHandler.obtainMessage();
        msg.arg1 = progress;
        if (progress >= 100)
            msg.what = DownloadHandler.FLAG_DL_FINISH;
        else if (progress >= 0)
            msg.what = DownloadHandler.FLAG_DL_PROGRESS;

        mDlHandler.sendMessage(msg);
    }

    private void updateDlProgress(int progress) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Non-static, so it can call the activity's progress helpers; the two codes tell a progress
     * update apart from completion.
     */
    private class DownloadHandler extends Handler {
        public static final int FLAG_DL_PROGRESS = 1000;
        public static final int FLAG_DL_FINISH = 1001;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;

            switch (flag) {
                case FLAG_DL_PROGRESS:
                    updateDlProgress(msg.arg1);
                    break;
                case FLAG_DL_FINISH:
                    dismissProgress();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * JNI entry points for the native progress callback and the connection listener; none of the
     * calls here check their boolean results.
     */
    private native boolean nativeDlProgressCbRegister();

    private native boolean nativeDlProgressCbUnregister();

    private native boolean nativeConnectOperateListenerRegister();

    private native boolean nativeConnectOperateListenerUnregister();
}
