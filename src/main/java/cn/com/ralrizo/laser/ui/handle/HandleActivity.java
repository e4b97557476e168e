/*
 * Runs a manual-control screen for a machine with X, Y, Z and U axes: jogging by touch,
 * start/pause/continue/stop of work, range preview, location, and display of the selected file's
 * name, accumulated work time and work count. Requests go out through OnlineOperatePresenter as a
 * command code plus a byte buffer, and connection handling goes through ConnectPresenter. Replies
 * arrive through the listener callbacks and getMacStatFromNative and are turned into MyHandler
 * messages, so views and state fields are updated on the thread that created the handler. The
 * required order is: onResume registers the native listeners and connects, then onConnectDone and
 * isConnectedAsk check the link, then isConnected starts three polling timers, and onPause cancels
 * them and disconnects.
 */
package cn.com.ralrizo.laser.ui.handle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.model.MAC_ONLINE_OPS;
import cn.com.ralrizo.laser.model.OnlineOperateListenerInterface;
import cn.com.ralrizo.laser.presenter.ConnectPresenter;
import cn.com.ralrizo.laser.presenter.OnlineOperatePresenter;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.BaseActivity;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;
import cn.com.ralrizo.laser.view.OnlineOperateMvpViewInterface;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class HandleActivity extends BaseActivity implements View.OnClickListener,   OnlineOperateMvpViewInterface,
                                                            OnlineOperateListenerInterface, ConnectMvpViewInterface,
                                                            View.OnTouchListener {
    private static final String TAG = "HandleActivity";

    /**
     * Continuous mode sends a key-down command on press and an axis-end command on release. Step
     * mode sends one axis-position request of fixed length per press.
     */
    private static final int MOVE_MODE_CONTINUE = 0;
    private static final int MOVE_MODE_STEP = 1;

    private static final int MOVE_LEN_1mm = 1;
    private static final int MOVE_LEN_10mm = 10;
    private static final int MOVE_LEN_50mm = 50;
    /**
     * Held in mMoveLen while in continuous mode, which never reads it. Step mode replaces it
     * through setupMoveLen, and it survives there only when no interval button is checked. Scaled
     * by 1000 it gives 100000000, which still fits the int cast in handleTouchStepMode.
     */
    private static final int MOVE_LEN_DEFAULT = 100000;

    private static final double SPEED_FACTOR_HALF = 0.5;
    private static final double SPEED_FACTOR_NORMAL = 1.0;

    private Button mBtnStart;
    private MaterialButtonToggleGroup mToggleButtonGroupSpeed;
    private MaterialButtonToggleGroup mToggleButtonGroupInterval; // 1mm 10mm 50mm
    private MaterialButtonToggleGroup mToggleButtonGroupMove;  // 连续运动，步进运动
    private TextView mTvCoorX;
    private TextView mTvCoorY;
    private TextView mTvCoorZ;
    private TextView mTvCoorU;

    /**
     * Both intervals are in milliseconds, as passed to Timer.schedule for the position and status
     * polls.
     */
    private static final int TIME_INTERVAL = 500; // 轴坐标定时器间隔时间
    private static final int TIME_INTERVAL_GET_STAT = 1000; // 状态定时器间隔时间
    private Timer mTimer;
    private Timer mTimerGetStat;

    /**
     * Static, so it is shared by every instance in the process. Once operatePreview sets it to
     * false, nothing shown sets it back, so the "choose process" dialog is posted at most once per
     * process.
     */
    private static boolean UpDateBool = true;

    private MyHandler mHandler;
    private ConnectPresenter mConnectPresenter;
    private OnlineOperatePresenter mOnlineOperatePresenter;
    private AlertDialog mDialog;

    private TextView fileName;                //文件名标签
    private TextView timesLabel;              //加工时间标签
    private TextView countNumber;             //工作次数标签

    /**
     * Incremented once per second on the status timer's thread while startbool is true. Reset to 0
     * by operateStop and by updateStartBtnView when the machine turns idle.
     */
    private int seconds = 0;                  //定義一個整數,不斷累計的秒數
    private boolean IsDispalybool = true;     //顯示是否已經顯示了第一條記錄!
    private int fileNumber = 0;               //全局文件號碼
    private boolean startbool = false;        //開始工作命令,

    /**
     * Holds up to ScrollDown10 file names, each the first 8 characters without ".OUT". A name's
     * position in this list is sent back to the machine as the file index in byte 0 of requests
     * such as MAC_FILE_WORK. The list is also handed to FileNameActivity under the key "Array".
     */
    private ArrayList<String> stringArray;//存放所有返回的文件名的數組
    private Timer mTimerFile;
    /**
     * filetimerbool and filenumbool gate the time and count requests in requestFileTimeAndWorkNum.
     * Each is cleared when its reply is shown and set again on a file change, on stop, or when the
     * machine turns idle. The effect is that the values are re-requested on every refresh until an
     * answer arrives.
     */
    private boolean filetimerbool = true;     //定义一个bool来发送总的计时时间！   为true时执行
    private boolean filenumbool = true;       //定义一个bool来发送总的工作次数！   为true时执行！
    /**
     * Set when the name list reaches a multiple of ScrollDown10 or an empty name arrives, and
     * cleared when a name beyond the limit or a duplicate is seen. refreshFileData only
     * re-requests a file name while this flag is true or the list already holds ScrollDown10
     * entries.
     */
    private boolean filenamebool = false;      //用来判断是否需要发送文件名给系统！
    /**
     * Read once in init (default 1). isAdd uses it with values 0 to 3 to choose which X/Y buttons
     * move in the negative direction.
     */
    private int mCoorType;                    //坐标       从配置文件获取
    private String fileNameStr = "00000000.OUT"; //文件名字字符串
    private int SelectFileNumber = -1;
    private int Select_RowNum = -1;
    /**
     * Upper bound on stored names. A callback whose fileIndex + 1 exceeds it is displayed but not
     * stored.
     */
    private int ScrollDown10 = 10;    //文件名读取上限


    /**
     * mMacState and mMacWorkState mirror bits 0 and 1 of the machine status word. They are written
     * only in MyHandler, and onTouch and operateStart read them to decide what a press does.
     */
    private int mMacState = MAC_STATE_IDLE;
    private static final int MAC_STATE_IDLE = 0;
    private static final int MAC_STATE_WORK = 1;

    private int mMacWorkState = MAC_WORKING_STATE_WORKING;
    private static final int MAC_WORKING_STATE_WORKING = 0;
    private static final int MAC_WORKING_STATE_PAUSE = 2;

    /**
     * Scratch buffer for requests, written on the main thread. Most senders zero it and set at
     * most byte 0 before use. The file timer writes its own.
     */
    private byte[] mBuffer = new byte[1024];
    /**
     * Used only by the file-name timer task. It is zeroed once before that task is scheduled, so
     * the task never shares mBuffer.
     */
    private byte[] mTimerBuffer = new byte[1024];
    /**
     * Argument block for operateFunc. It holds 20 longs, which serialize to 160 little-endian
     * bytes. Step mode fills slots 0 to 4 and leaves the rest zero. The pulse button sends it all
     * zero.
     */
    private long[] data = new long[20];

    private boolean isConnected = false;
    /**
     * A zero-length array used only as the monitor object in isConnectedAsk.
     */
    private Object mConnectLock = new int[0];

    private long mMoveLen = MOVE_LEN_DEFAULT;
    private long mMoveSpeedXY = 200;
    private long mMoveSpeedZ = 200;
    private long mMoveSpeedU = 200;
    /**
     * Multiplies the axis speeds in step mode. The shown code never assigns it after this line, so
     * the speeds go out at 1.0 times their value.
     */
    private double mSpeedFactor = SPEED_FACTOR_NORMAL;
    private long mMovePower = 0;
    private int mMoveMode = MOVE_MODE_CONTINUE;
    /**
     * Direction of the last step move. It is kept between presses, so a view id that matches no
     * case would reuse the previous sign.
     */
    private boolean mIsAdd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before initViews and before any callback, because it creates mHandler and
        // both presenters that the listeners and callbacks use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle);

        setCustomActionBar();
        init();
        initViews();
    }

    private void init() {
        mHandler = new MyHandler();
        mOnlineOperatePresenter = new OnlineOperatePresenter(this, this);
        mConnectPresenter = new ConnectPresenter(this, this);
        // Coordinate type stored in settings. It falls back to 1 when the key is absent, which
        // makes left and up the negative X/Y directions in isAdd.
        mCoorType = SettingSharedPreference.getInstance(this.getApplicationContext()).getInt("STR_COOR_TYPE",1);
        Log.i(TAG,"coorType" + mCoorType);

        stringArray = new ArrayList<>();
        if (mOnlineOperatePresenter != null) {
            // Gives the presenter the preview image path under external storage.
            // macParamPreviewImageCb receives a path but only logs it.
            String imagePath = Environment.getExternalStorageDirectory().getPath() + "/laser/Preview.bmp";
            mOnlineOperatePresenter.setMainPathstring(imagePath);
        }
    }


    private void initViews() {
        findViewById(R.id.btn_x_right).setOnTouchListener(this);
        findViewById(R.id.btn_x_let).setOnTouchListener(this);
        findViewById(R.id.btn_y_down).setOnTouchListener(this);
        findViewById(R.id.btn_y_up).setOnTouchListener(this);
        findViewById(R.id.btn_z_add).setOnTouchListener(this);
        findViewById(R.id.btn_z_sub).setOnTouchListener(this);
        findViewById(R.id.btn_u_add).setOnTouchListener(this);
        findViewById(R.id.btn_u_sub).setOnTouchListener(this);
        // The pulse button sends MAC_KEY_PLUSE_ST on press and MAC_KEY_PLUSE_ED on release, each
        // with the all-zero data block. Move and cancel actions send nothing. Returning false lets
        // the button's own touch handling consume the down event, which is what keeps the release
        // event coming back to this listener.
        findViewById(R.id.btn_dian_she).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isConnected) {
                    Log.i(TAG, "not connected yet!");
                    return false;
                }

                long testLightStat = 0;
                Arrays.fill(data, 0);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    testLightStat = MAC_ONLINE_OPS.MAC_KEY_PLUSE_ST;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    testLightStat = MAC_ONLINE_OPS.MAC_KEY_PLUSE_ED;
                }

                if (testLightStat != 0) operateFunc(testLightStat, data);

                return false;
            }
        });

        mTvCoorX = findViewById(R.id.tv_coor_x);
        mTvCoorY = findViewById(R.id.tv_coor_y);
        mTvCoorZ = findViewById(R.id.tv_coor_z);
        mTvCoorU = findViewById(R.id.tv_coor_u);

        fileName = findViewById(R.id.filenames);
        timesLabel = findViewById(R.id.timesdata);
        countNumber = findViewById(R.id.strcount);

        mToggleButtonGroupMove = findViewById(R.id.toggleButtonMove);
        // The default is checked before the listener is attached, so the listener is not notified
        // and mMoveMode keeps its field default of continuous.
        mToggleButtonGroupMove.check(R.id.btn_move_continue);
        mToggleButtonGroupMove.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                switch (checkedId) {
                    case R.id.btn_move_continue:
                        if (isChecked) {
                            Log.i(TAG, "btn_move_continue");
                            mMoveMode = MOVE_MODE_CONTINUE;
                            mMoveLen = MOVE_LEN_DEFAULT;
                            mToggleButtonGroupInterval.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case R.id.btn_move_step:
                        if (isChecked) {
                            Log.i(TAG, "btn_move_step");
                            mMoveMode = MOVE_MODE_STEP;
                            // mToggleButtonGroupInterval is assigned a few lines below. It is
                            // non-null by the time a user tap reaches this listener. The current
                            // interval choice is applied when entering step mode, because the
                            // interval listener only fires on changes.
                            setupMoveLen(mToggleButtonGroupInterval.getCheckedButtonId());
                            mToggleButtonGroupInterval.setVisibility(View.VISIBLE);
                        }

                        break;
                }
            }
        });

        mToggleButtonGroupInterval = findViewById(R.id.toggleButtonInterval);
        // 10 mm is checked before the listener is attached, so mMoveLen is not changed here. It
        // takes the 10 mm value only when step mode is selected.
        mToggleButtonGroupInterval.check(R.id.btn_interval_10mm);
        mToggleButtonGroupInterval.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) setupMoveLen(checkedId);
            }
        });
        // Hidden at start to match the default continuous mode. The move-mode listener shows it
        // again in step mode.
        mToggleButtonGroupInterval.setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_filename).setOnClickListener(this);
        findViewById(R.id.btn_location).setOnClickListener(this);
        findViewById(R.id.btn_bian_kuang).setOnClickListener(this);
        mBtnStart = findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
    }

    /**
     * Maps an interval button id to a length in millimetres. Any other id, such as the value
     * returned when nothing is checked, leaves mMoveLen unchanged.
     */
    private void setupMoveLen(int checkedId) {
        switch (checkedId) {
            case R.id.btn_interval_10mm:
                mMoveLen = MOVE_LEN_10mm;
                Log.i(TAG, "btn_interval_5mm");
                break;
            case R.id.btn_interval_50mm:
                mMoveLen = MOVE_LEN_50mm;
                Log.i(TAG, "btn_interval_50mm");
                break;
            case R.id.btn_interval_1mm:
                Log.i(TAG, "btn_interval_1mm");
                mMoveLen = MOVE_LEN_1mm;
                break;
        }
    }

    /**
     * Replaces the toolbar title with the custom layout. The custom back button calls
     * onBackPressed and the custom okay button is hidden.
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create a new AppBar(ActionBar) and a title TextView.
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,    // Width of TextView
                        ActionBar.LayoutParams.MATCH_PARENT,    // Height of TextView
                        Gravity.CENTER);                        // Center vertical and horizontal
        View actionBar =
                LayoutInflater.from(this).inflate(R.layout.layout_action_bar_creation, null);


        // Replace AppBar.
        ActionBar ab = getSupportActionBar();
        ab.setCustomView(actionBar, layoutParams);
        // setDisplayOptions replaces all display flags at once, so only the custom view remains
        // shown. The calls below restate that state.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);          // Enable show custom actionBar.


        ab.setDisplayShowCustomEnabled(true);           // Enable to use Custom AppBar.
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);           // Disable to use TitleBar.
        TextView textView = ab.getCustomView()
                .findViewById(R.id.tv_title);               // You can change a title by ID as you like.
        textView.setText(R.string.handle);

        View backBtn =  ab.getCustomView().findViewById(R.id.btn_backward);
        backBtn.setOnClickListener(
                view -> onBackPressed()   //just handle back press
        );

        View nextBtn =  ab.getCustomView().findViewById(R.id.btn_okay);
        nextBtn.setVisibility(View.INVISIBLE);  //just invisible of next btn
    }

    /**
     * Started from isConnected once per connection. Each Timer owns its own thread, so these tasks
     * run off the main thread. onPause cancels all three.
     */
    private void initTimerForCoorStatus() {
        // 轴坐标定时器启动
        mTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // 发送在线操作命令
                mOnlineOperatePresenter.onlineOperateRequest((byte)1, MAC_ONLINE_OPS.MAC_GET_AXIS_POS, mBuffer, 1);
            }
        };
        // The first axis-position request goes out after 100 ms, then one every 500 ms. Replies
        // come back through macParamGetX, macParamGetY, macParamGetZ and macParamGetU.
        mTimer.schedule(task, 100, TIME_INTERVAL);

        mTimerGetStat = new Timer();
        TimerTask task1 = new TimerTask() {
            @Override
            public void run() {
                if (startbool) {
                    seconds += 1;
                    //Set Time label text,显示计时时间
                    final String elapsed = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
                    mHandler.post(() -> timesLabel.setText(elapsed));
                }


                // 发送在线操作命令
                mOnlineOperatePresenter.onlineOperateRequest((byte)1, MAC_ONLINE_OPS.MAC_GET_MACHINE_STAT, mBuffer, 1);
            }
        };
        // Machine status is polled every second after a 1 s delay. The answer arrives in
        // getMacStatFromNative.
        mTimerGetStat.schedule(task1, 1000, TIME_INTERVAL_GET_STAT);

        Arrays.fill(mTimerBuffer, (byte) (0));
        mTimerFile = new Timer();                   //定义一个新的计时器（将计时器清零）
        TimerTask task2 = new TimerTask() {
            public void run() {
                // 发送在线操作命令
                mTimerBuffer[0] = 0;

                mOnlineOperatePresenter.onlineOperateRequest((byte)1, MAC_ONLINE_OPS.MAC_GET_FILENAME, mTimerBuffer, 0);
            }
        };
        // Requests the file name every 400 ms until the first macParamFilenameCb call cancels this
        // timer. From then on, further names are requested from refreshFileData.
        mTimerFile.schedule(task2, 400, 400);
    }

    /**
     * Returns false for the two X/Y buttons that point in the negative direction for the
     * configured coordinate type. Type 1: left and up. Type 0: right and up. Type 3: left and
     * down. Type 2: right and down. Any other type makes every button positive. Z and U directions
     * are fixed in handleTouchStepMode and do not use this.
     */
    private boolean isAdd(int viewId) {
        boolean isAdd = true;
        if (mCoorType == 1) {
            if (viewId == R.id.btn_x_let || viewId == R.id.btn_y_up) {
                isAdd = false;
            } else {
                isAdd = true;
            }
        } else if (mCoorType == 0) {
            if (viewId == R.id.btn_x_right || viewId == R.id.btn_y_up) {
                isAdd = false;
            } else {
                isAdd = true;
            }

        } else if (mCoorType == 3) {
            if (viewId == R.id.btn_x_let || viewId == R.id.btn_y_down) {
                isAdd = false;
            } else {
                isAdd = true;
            }

        } else if (mCoorType == 2) {
            if (viewId == R.id.btn_x_right || viewId == R.id.btn_y_down) {
                isAdd = false;
            } else {
                isAdd = true;
            }
        }

        return isAdd;
    }

    /**
     * On press, builds the step request: data[0] is the axis (X 0, Y 1, Z 2, U 3), data[1] is 2,
     * data[2] is the signed length × 1000, data[3] is speed × factor × 1000 rounded, and data[4]
     * is the power. For example, Y up with type 1, 10 mm and speed 200 gives {1, 2, -10000,
     * 200000, 0}.
     */
    private void handleTouchStepMode(View v, MotionEvent event) {
        Arrays.fill(data, 0);
        Arrays.fill(mBuffer, (byte) (0));

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.btn_x_right:
                    data[0] = 0;
                    data[3] = Math.abs((int)(mMoveSpeedXY * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = isAdd(v.getId());
                    break;
                case R.id.btn_x_let:
                    data[0] = 0;
                    data[3] = Math.abs((int)(mMoveSpeedXY * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = isAdd(v.getId());
                    break;
                case R.id.btn_y_up:
                    data[0] = 1;
                    data[3] = Math.abs((int)(mMoveSpeedXY * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = isAdd(v.getId());
                    break;
                case R.id.btn_y_down:
                    data[0] = 1;
                    data[3] = Math.abs((int)(mMoveSpeedXY * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = isAdd(v.getId());
                    break;
                case R.id.btn_z_add:
                    data[0] = 2;
                    data[3] = Math.abs((int)(mMoveSpeedZ*  mSpeedFactor * 1000 + 0.5));
                    mIsAdd = true;
                    break;
                case R.id.btn_z_sub:
                    data[0] = 2;
                    data[3] = Math.abs((int)(mMoveSpeedZ * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = false;
                    break;
                case R.id.btn_u_add:
                    data[0] = 3;
                    data[3] = Math.abs((int)(mMoveSpeedU * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = true;
                    break;
                case R.id.btn_u_sub:
                    data[0] = 3;
                    data[3] = Math.abs((int)(mMoveSpeedU * mSpeedFactor * 1000 + 0.5));
                    mIsAdd = false;
                    break;
            }

            data[1] = 2;
            // Adding 0.5 before the int cast rounds half up. Because it uses the absolute value,
            // the sign comes only from mIsAdd.
            data[2] =  Math.abs((int)(mMoveLen * 1000 + 0.5));
            if (mIsAdd == false) {
                data[2] = -data[2];
            }

            // A zero length would ask for no movement, so no request is sent.
            if (data[2] == 0) { //wrong case
                return;
            }

            mMovePower = 0;

            data[4] = Math.abs((int)(mMovePower + 0.5));
            operateFunc(MAC_ONLINE_OPS.MAC_SET_AXIS_POS, data);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.btn_x_right:
                case R.id.btn_x_let:
                case R.id.btn_y_up:
                case R.id.btn_y_down:
                case R.id.btn_z_add:
                case R.id.btn_z_sub:
                case R.id.btn_u_add:
                case R.id.btn_u_sub:
                    Log.i(TAG, "step move mode, touch up do nothing.");
                    break;
            }
        }
    }

    /**
     * Press sends the per-button key command. Release sends the per-axis end command, so releasing
     * either direction button of an axis sends that axis's end code. An unmatched view leaves
     * action at 0, which is still passed on.
     */
    private void handleTouchContinueMode(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long action = 0;
            switch (v.getId()) {
                case R.id.btn_x_right:
                    action = MAC_ONLINE_OPS.MAC_KEY_X_RIGHT;
                    break;
                case R.id.btn_x_let:
                    action = MAC_ONLINE_OPS.MAC_KEY_X_LEFT;
                    break;
                case R.id.btn_y_up:
                    action = MAC_ONLINE_OPS.MAC_KEY_Y_UP;
                    break;
                case R.id.btn_y_down:
                    action = MAC_ONLINE_OPS.MAC_KEY_Y_DOWN;
                    break;
                case R.id.btn_z_add:
                    action = MAC_ONLINE_OPS.MAC_KEY_Z_UP;
                    break;
                case R.id.btn_z_sub:
                    action = MAC_ONLINE_OPS.MAC_KEY_Z_DOWN;
                    break;
                case R.id.btn_u_add:
                    action = MAC_ONLINE_OPS.MAC_KEY_U_UP;
                    break;
                case R.id.btn_u_sub:
                    action = MAC_ONLINE_OPS.MAC_KEY_U_DOWN;
                    break;
            }

            directionBtnFunc(action);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long action = 0;
            switch (v.getId()) {
                case R.id.btn_x_right:
                case R.id.btn_x_let:
                    action = MAC_ONLINE_OPS.MAC_KEY_X_END;
                    break;
                case R.id.btn_y_up:
                case R.id.btn_y_down:
                    action = MAC_ONLINE_OPS.MAC_KEY_Y_END;
                    break;
                case R.id.btn_z_add:
                case R.id.btn_z_sub:
                    action = MAC_ONLINE_OPS.MAC_KEY_Z_END;
                    break;
                case R.id.btn_u_add:
                case R.id.btn_u_sub:
                    action = MAC_ONLINE_OPS.MAC_KEY_U_END;
                    break;
            }

            directionBtnFunc(action);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isConnected) {
            Log.i(TAG, "not connected yet!");
            return false;
        }

        // Step moves are accepted only while the machine is idle. Continuous jogging is also
        // accepted while work is paused.
        if (mMoveMode == MOVE_MODE_STEP) {
            if (mMacState == MAC_STATE_IDLE) {
                handleTouchStepMode(v, event);
            } else {
                Log.i(TAG, "handle working, can do nothing");
            }
        } else {
            if (mMacState == MAC_STATE_IDLE || (mMacState == MAC_STATE_WORK && mMacWorkState == MAC_WORKING_STATE_PAUSE)) {
                handleTouchContinueMode(v, event);
            } else {
                Log.i(TAG, "handle working, can do nothing");
            }
        }

        // Returning false lets the button keep handling the gesture itself. The button's own
        // handling consumes the press, which keeps the release event, and with it the end or step
        // logic, coming here.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!isConnected) {
            Log.i(TAG, "not connected yet!");
            return;
        }

        switch (v.getId()) {
            case R.id.btn_bian_kuang:
                operatePreview(v);
                break;
            case R.id.btn_filename:
                Log.i("HandleActivity", "当前点击了文件按钮！！");

                // Passes the current name list to FileNameActivity and finishes this screen. The
                // resulting onPause cancels the timers and disconnects.
                Intent intent =new Intent(HandleActivity.this,FileNameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("Array", stringArray);
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
                break;
            case R.id.btn_location:
                operateLocation(v);
                break;
            case R.id.btn_start:
                operateStart(v);
                break;
            case R.id.btn_stop:
                operateStop(v);
                break;
        }
    }

    /**
     * Packs each int into 4 little-endian bytes. For example, {1} becomes 01 00 00 00.
     */
    public byte[] intsToBytes(int[] values) {
        // 分配一个四倍长度的字节数组
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE * values.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 将每个 Int 值写入字节数组
        for (int value : values) {
            buffer.putInt(value);
        }

        return buffer.array();
    }

    /**
     * Packs each long into 8 little-endian bytes. For example, 10000 (0x2710) becomes 10 27 00 00
     * 00 00 00 00, so the 20-slot data block becomes 160 bytes.
     */
    public byte[] longsToBytes(long[] values) {
        // 分配一个八倍长度的字节数组
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE * values.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 将每个 Long 值写入字节数组
        for (long value : values) {
            buffer.putLong(value);
        }

        return buffer.array();
    }

    private void operateFunc(long action, long[] valueArray) {
        // Serializes into a new array instead of mBuffer, so the argument block is not overwritten
        // by other senders that share mBuffer.
        byte[] bytes = longsToBytes(valueArray);
        mOnlineOperatePresenter.onlineOperateRequest((byte) 1, action, bytes, 0);
    }

    private void directionBtnFunc(long action) {
        // 首先清空整个数组
        Arrays.fill(mBuffer, (byte) (0));
        // 发送在线操作命令
        mBuffer[0] = 5;
        mOnlineOperatePresenter.onlineOperateRequest((byte) 1, action, mBuffer, 0);
    }

    public void operateLocation(View v) {
        // 首先清空整个数组
        Arrays.fill(mBuffer, (byte) (0));
        // Sends command code 5 with an all-zero buffer.
        mOnlineOperatePresenter.onlineOperateRequest((byte)1, 5L, mBuffer,
                0);
    }

    /**
     * Without a selection (the presenter's name is "" or "0"), an idle press sends MAC_WORK_START.
     * With a selection: a File_NUMBER extra other than -1 also starts. Otherwise a name found in
     * stringArray sends MAC_FILE_WORK with its index in byte 0 and clears the selection to "0".
     * Otherwise FileNameActivity.StaticRow decides: -1 starts, any other row sends MAC_FILE_WORK
     * for that row. During work, the press toggles pause and continue.
     */
    public void operateStart(View v) {
        String filename = "";
        filename = mOnlineOperatePresenter.getFileName();
        boolean isempty = filename.isEmpty();
        if (filename.equals("0")) isempty = true;
        // Stops the time and count requests while the command is processed. They are re-enabled on
        // stop, on idle, or when the shown file changes.
        filenumbool = false;        //跟新执行
        filetimerbool = false;

        if(mMacState == MAC_STATE_IDLE){
            Log.i(TAG, "mMacState == MAC_STATE_IDLE");
            if(isempty == true){
                Arrays.fill(mBuffer, (byte) (0));
                mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_START, mBuffer,0);
            } else {
                Intent intent = getIntent();
                Bundle extras  = intent.getExtras();
                if(extras == null){
                    SelectFileNumber = -1;
                }else{
                    // Bundle.getInt returns 0 when extras exist without this key, and 0 counts as
                    // a selected file here.
                    SelectFileNumber = extras.getInt("File_NUMBER");
                }
                if(SelectFileNumber != -1){
                    Arrays.fill(mBuffer, (byte) (0));
                    //发送在线操作命令
                    mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_START, mBuffer,0);
                } else {

                    //新文件与存在焦点相同时
                    int filePostion = stringArray.indexOf(filename);
                    if(filePostion != -1){
                        mOnlineOperatePresenter.setFileName("0");
                        //首先清空整个数组
                        Arrays.fill(mBuffer, (byte) (0));
                        // Example: a selected name "00000003" stored at list position 3 sends 3 in
                        // byte 0. The list holds at most 10 names, so the byte cast does not wrap
                        // for those indices.
                        mBuffer[0] = (byte) filePostion;
                        //发送在线操作命令
                        mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_FILE_WORK, mBuffer,0);
                    }else{
                        Select_RowNum = FileNameActivity.StaticRow;
                        if(Select_RowNum == -1){
                            System.out.println("*****这个值是："+Select_RowNum);
                            Arrays.fill(mBuffer, (byte) (0));
                            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_START, mBuffer,0);
                        } else {
                            mOnlineOperatePresenter.setFileName("0");
                            Arrays.fill(mBuffer, (byte) (0));
                            mBuffer[0] = (byte) Select_RowNum;
                            //发送在线操作命令
                            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_FILE_WORK, mBuffer,0);
                        }

                    }
                }
            }
        } else if (mMacState == MAC_STATE_WORK) {
            Log.i(TAG, "mMacState == MAC_STATE_WORK");
            if (mMacWorkState == MAC_WORKING_STATE_WORKING) {
                Log.i(TAG, "mMacWorkState == MAC_WORKING_STATE_WORKING");
                Arrays.fill(mBuffer, (byte)(0));
                mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_PAUSE, mBuffer, 0);
            } else if (mMacWorkState == MAC_WORKING_STATE_PAUSE) {
                Log.i(TAG, "mMacWorkState == MAC_WORKING_STATE_PAUSE");
                Arrays.fill(mBuffer, (byte)(0));
                mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_CONTINUE, mBuffer, 0);
            }
        }

        // Asks for the machine status 300 ms later, so the start button reflects the machine's
        // answer to the command just sent.
        handleGetMacStat();
    }

    /**
     * Follows the same selection rules as operateStart. With no selection, or with a File_NUMBER
     * extra other than -1, it requests MAC_WORK_RANGE_PREVIEW. Otherwise it shows the "choose
     * process" dialog after 300 ms, gated by the static UpDateBool.
     */
    public  void  operatePreview(View v){
        //预览默认为主焦点
        String filename = mOnlineOperatePresenter.getFileName();

        boolean isempty = filename.isEmpty();
        if (filename.equals("0")) isempty = true;
        if(isempty == true){
            Arrays.fill(mBuffer, (byte) (0));
            //发送在线操作命令
            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_RANGE_PREVIEW, mBuffer,0);
        } else {
            //存在焦点
            Intent intent = getIntent();
            Bundle extras  = intent.getExtras();
            SelectFileNumber = extras == null ? -1 : extras.getInt("File_NUMBER");
            if(SelectFileNumber != -1 ){
                Arrays.fill(mBuffer, (byte) (0));
                //发送在线操作命令
                mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_RANGE_PREVIEW, mBuffer,0);
            } else {
                if(UpDateBool){
                    UpDateBool = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // mDialog is null between onPause and the next onResume, so the
                            // delayed show is skipped then.
                            if(mDialog != null) {
                                mDialog.setMessage(getString(R.string.Choose_Process));
                                mDialog.show();
                            }
                        }
                    }, 300);
                }
            }
        }
    }


    public void operateStop(View v) {
        //发送停止标志命令
        Log.i(TAG, "operateStop");
        // Resets the button to "start" immediately instead of waiting for the status reply.
        // handleGetMacStat then confirms the state.
        updateStartBtnViewInternal(R.drawable.icon_start, R.string.start);
        Arrays.fill(mBuffer, (byte)(0));
        mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_WORK_STOP, mBuffer, 0);
        handleGetMacStat();
        filetimerbool = true;                    //再次打开计时发送
        filenumbool = true;                      //再次打开次数发送
        startbool = false;                      //重新执行的时候这是初值
        seconds = 0;
        //将时间标签初始化
        timesLabel.setText(String.format("%02d:%02d:%02d", 0 / 3600, seconds / 60 % 60, seconds % 60));
    }

    /**
     * One-off status request 300 ms later. It shares mBuffer with other senders. onPause drops it
     * if it has not run yet.
     */
    private void handleGetMacStat() { //获取机器当前状态
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOnlineOperatePresenter.onlineOperateRequest((byte)1, MAC_ONLINE_OPS.MAC_GET_MACHINE_STAT, mBuffer, 1);
            }
        }, 300);
    }



    @Override
    public void onOperateDone(boolean ret) {
    }

    @Override
    public void macParamGetX(double x) {
        // Coordinates are boxed as Double into the message and formatted with three decimals by
        // MyHandler.
        updateTv(MyHandler.MSG_UPDATE_TV_X, x);
    }

    @Override
    public void macParamGetY(double y) {
        updateTv(MyHandler.MSG_UPDATE_TV_Y, y);
    }

    @Override
    public void macParamGetZ(double z) {
        updateTv(MyHandler.MSG_UPDATE_TV_Z, z);
    }

    @Override
    public void macParamGetU(double u) {
        updateTv(MyHandler.MSG_UPDATE_TV_U, u);
    }

    @Override
    public void macParamGetKeySpeedXY(double speedXy) {
        // Key speeds also arrive as doubles. MyHandler truncates them to long, and
        // handleTouchStepMode uses them.
        updateTv(MyHandler.MSG_UPDATE_TV_KEY_SPEED_XY, speedXy);
    }

    @Override
    public void macParamGetKeySpeedZ(double speedZ) {
        updateTv(MyHandler.MSG_UPDATE_TV_KEY_SPEED_Z, speedZ);
    }

    @Override
    public void macParamGetKeySpeedU(double speedU) {
        updateTv(MyHandler.MSG_UPDATE_TV_KEY_SPEED_U, speedU);
    }

    @Override
    public void macParamGetFileNOCb(int fileNo) {
        Log.i(TAG, "value");
        // The file number goes to refreshFileData on the handler's thread.
        updateFileNumber(MyHandler.MSG_GET_MAC_FILE_NUMBER, fileNo);
    }

    @Override
    public void macParamPreviewImageCb(String imgPath, int fileIndex) {
        //处理预览图像！
        Log.i(TAG, "ImagePath");
    }

    /**
     * Called once per listed file, with fileIndex as its index. A non-empty name must have at least
     * 8 characters, because only the first 8 are kept and substring(0, 8) throws on anything
     * shorter. Names are stored without ".OUT"; the suffix is added only for display.
     */
    @Override
    public void macParamFilenameCb(String fileName, int fileIndex) {
        //停止计时器！
        if(mTimerFile != null) {
            mTimerFile.cancel();
            mTimerFile.purge();
        }

        if (!fileName.isEmpty()) {
            //每次读10个文件
            fileName = fileName.substring(0,8);
            if(!stringArray.contains(fileName)) {
                // With ScrollDown10 = 10, indices 0 to 9 are stored and index 10 or above is only
                // displayed with ".OUT" added.
                if((fileIndex+1)> ScrollDown10){
                    fileName += ".OUT";
                    this.fileName.setText(fileName);
                    filenamebool = false;
                    return;
                } else {
                    stringArray.add(fileName);
                    //当是10的倍数的时候，执行次数增加！
                    if(((fileIndex+1) % ScrollDown10) == 0) {
                        mOnlineOperatePresenter.setCurrentFileSum(0, false);
                        filenamebool = true;
                    }
                }
            } else {
                fileName += ".OUT";
                this.fileName.setText(fileName);
                filenamebool = false;
                return;
            }
        } else {
            // An empty name is treated like the end of the list: it resets the presenter's count
            // and raises filenamebool.
            mOnlineOperatePresenter.setCurrentFileSum(0, false);
            filenamebool = true;
        }


        System.out.println("最终ArrayList: " + stringArray);
    }

    @Override
    public void macParamFileTimeCb(int fileTime, int fileIndex) {
        Log.i("@@@@@@@@@@@@@@","value");
        updateFileNumber(MyHandler.MSG_GET_MAC_FILE_TIME, fileTime);
    }

    @Override
    public void macParamWorkNumCb(int workNum, int fileIndex) {
        Log.i("^^^^^^^^^^^^^^^^^","value");
        updateFileNumber(MyHandler.MSG_GET_MAC_FILE_WORKNUM, workNum);
    }

    @Override
    public void macParamFileSelectNumberCb(int fileSelectNum) {
        Log.i("^^^^^^^^^^^^^^^^^","value");
    }

    /**
     * The value is boxed as a Double. MyHandler unboxes it with (double), so the message codes
     * used here must be the double-valued ones.
     */
    private void updateTv(int what, double value) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }
    /**
     * Same as updateTv but boxed as an Integer, matching the (int) casts for the file-number, time
     * and work-count messages.
     */
    private void updateFileNumber(int what, int value) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered before connecting so that the connect and status replies have
        // somewhere to go.
        nativeOnlineOperateListenerRegister();
        nativeConnectOperateListenerRegister();

        nativeGetMacStatListenerRegister();

        // onPause sets mDialog to null, so each resume builds a new dialog. The button lambda
        // reads the field when clicked.
        if (mDialog == null) {
            // 创建 builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // 设置 builder 的属性
            builder.setTitle("");
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> mDialog.dismiss());
            // 创建 dialog
            mDialog = builder.create();
        }

        // Reconnects on each resume, because onPause clears isConnected. The address comes from
        // settings with a built-in fallback.
        if (!isConnected) {
            String defaultIp = "192.168.0.51";
            String ip = SettingSharedPreference.getInstance(this)
                    .getString("STR_IP_ADDRESS", defaultIp);
            Log.i(TAG, "ip address = " + ip);

            mConnectPresenter.connectRequest(ip);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears pending runnables first, such as the 5 s connect check, delayed status requests
        // and dialogs, so none of them run after the screen is paused.
        mHandler.removeCallbacksAndMessages(null);

        // Clearing the flag lets the next isConnected callback run its one-time setup again, which
        // restarts the timers cancelled below.
        isConnected = false;
        mDialog = null;

        Select_RowNum = -1;                     //将选择的附件全部归零
        nativeOnlineOperateListenerUnregister();
        nativeConnectOperateListenerUnregister();

        nativeGetMacStatListenerUnregister();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        if (mTimerGetStat != null) {
            mTimerGetStat.cancel();
            mTimerGetStat.purge();
        }
        if (mTimerFile != null) {
            mTimerFile.cancel();
            mTimerFile.purge();
        }

        if (mConnectPresenter != null) {
            mConnectPresenter.disconnectRequest();
        }

        // Resets the selection to "0", so after the next resume the start, preview and refresh
        // logic treat it as no file selected.
        if (mOnlineOperatePresenter != null) {
            // reset filename
            mOnlineOperatePresenter.setFileName("0");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the view from the presenter and empties the name list so nothing refers back to
        // this finished activity.
        mOnlineOperatePresenter.detachView();
        Select_RowNum = -1;
        stringArray.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home-as-up item behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Assign to handle other id.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result flag is not checked. After 200 ms it always asks the presenter whether the link
     * is up.
     */
    @Override
    public void onConnectDone(boolean ret) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConnectPresenter.isConnectedAsk();
            }
        }, 200);
    }

    /**
     * Shows the connect-failure dialog if no isConnected callback arrived within 5 s. isConnected
     * cancels this by clearing the handler's queue.
     */
    @Override
    public void isConnectedAsk() {
        Log.i(TAG, "isConnectedAsk");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mConnectLock) {
                    if (!isConnected) {
                        if (mDialog != null) {
                            mDialog.setMessage(getString(R.string.connect_fail));
                            mDialog.show();
                        }
                    }
                }
            }
        }, 5000);

    }

    /**
     * Acts only on the first call after a (re)connect. It cancels pending work, including the 5 s
     * failure check, then requests the axis key speeds and starts the polling timers from the
     * handler thread.
     */
    public void isConnected(int connectStatus) {
        if (!isConnected) {
            isConnected = true;
            Log.i(TAG, "isConnected");
            mHandler.removeCallbacksAndMessages(null);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_AXIS_KEY_SPEED, mBuffer, 1);
                    initTimerForCoorStatus();
                }
            });
        }
    }

    /**
     * Splits the status word into two messages. Bit 0x0001 set means work and clear means idle.
     * Bit 0x0002 set means paused and clear means working. The machine-state message is sent first
     * so the working-state handler compares against the new machine state. Example: 3 gives work
     * plus pause, so the button shows "continue". 1 gives work plus working, so it shows "pause".
     * 0 gives idle.
     */
    public void getMacStatFromNative(int macStat) {
        Log.i(TAG, "getMacStatFromNative stat = " + String.format("%x", macStat));

        Message msg = mHandler.obtainMessage();
        if ((macStat & 0x0001) > 0) {
            msg.what = MyHandler.MSG_GET_MAC_STAT;
            msg.obj = MAC_STATE_WORK;

            Log.i(TAG, "1 msg.what = MAC_STATE_WORK;");
        } else { //空闲状态
            msg.what = MyHandler.MSG_GET_MAC_STAT;
            msg.obj = MAC_STATE_IDLE;

            Log.i(TAG, "2 msg.what = MAC_STATE_IDLE;");
        }
        mHandler.sendMessage(msg);

        msg = mHandler.obtainMessage();
        if ((macStat & 0x0002) > 0) { //暂停状态
            msg.what = MyHandler.MSG_GET_MAC_WORKING_STAT;
            msg.obj = MAC_WORKING_STATE_PAUSE;

            Log.i(TAG, "3 msg.what = MAC_WORKING_STATE_PAUSE;");
        } else { //工作状态
            msg.what = MyHandler.MSG_GET_MAC_WORKING_STAT;
            msg.obj = MAC_WORKING_STATE_WORKING;

            Log.i(TAG, "4 msg.what = MAC_WORKING_STATE_WORKING;");
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Created on the main thread in init with the default looper, so every case here runs on the
     * UI thread and may touch views and state fields directly.
     */
    private class MyHandler extends Handler {
        public static final int MSG_UPDATE_TV_X = 1000;
        public static final int MSG_UPDATE_TV_Y = 1001;
        public static final int MSG_UPDATE_TV_Z = 1002;
        public static final int MSG_UPDATE_TV_U = 1003;
        public static final int MSG_UPDATE_TV_KEY_SPEED_XY = 1004;
        public static final int MSG_UPDATE_TV_KEY_SPEED_Z = 1005;
        public static final int MSG_UPDATE_TV_KEY_SPEED_U = 1006;
        public static final int MSG_GET_MAC_STAT = 1007;
        public static final int MSG_GET_MAC_WORKING_STAT = 1008;
        public static final int MSG_GET_MAC_FILE_NUMBER = 1009;

        public static final int MSG_GET_MAC_FILE_TIME = 1010;
        public static final int MSG_GET_MAC_FILE_WORKNUM = 1011;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TV_X:
                    mTvCoorX.setText(String.format("%.3f", (double)msg.obj));
                    break;
                case MSG_UPDATE_TV_Y:
                    mTvCoorY.setText(String.format("%.3f", (double)msg.obj));
                    break;
                case MSG_UPDATE_TV_Z:
                    mTvCoorZ.setText(String.format("%.3f", (double)msg.obj));
                    break;
                case MSG_UPDATE_TV_U:
                    mTvCoorU.setText(String.format("%.3f", (double)msg.obj));
                    break;
                case MSG_UPDATE_TV_KEY_SPEED_XY:
                    // The double is truncated toward zero. For example, 199.9 becomes 199.
                    mMoveSpeedXY = (long)(double)msg.obj;
                    Log.i(TAG, "mMoveSpeedXY = " + mMoveSpeedXY);
                    break;
                case MSG_UPDATE_TV_KEY_SPEED_Z:
                    mMoveSpeedZ = (long)(double)msg.obj;
                    Log.i(TAG, "mMoveSpeedZ = " + mMoveSpeedZ);
                    break;
                case MSG_UPDATE_TV_KEY_SPEED_U:
                    mMoveSpeedU = (long)(double)msg.obj;
                    Log.i(TAG, "mMoveSpeedU = " + mMoveSpeedU);
                    break;
                case MSG_GET_MAC_STAT: {
                    int macStat = (int)msg.obj;
                    // Redraws the button only on a change, using the previous work state. The
                    // working-state message that follows corrects the label if that state changed
                    // too. Example: idle to paused redraws as "pause" first, then as "continue".
                    if (mMacState != macStat) {
                        updateStartBtnView(macStat, mMacWorkState);
                    }
                    mMacState = macStat;
                    break;
                }
                case MSG_GET_MAC_WORKING_STAT: {
                    int macWorkingStat = (int)msg.obj;

                    // While idle, only the stored work state changes. The button stays "start".
                    if (mMacState == MAC_STATE_WORK && macWorkingStat != mMacWorkState) {
                        updateStartBtnView(mMacState, macWorkingStat);
                    }
                    mMacWorkState = macWorkingStat;
                    break;
                }
                case MSG_GET_MAC_FILE_NUMBER: {
                    int fileNo = (int)msg.obj;
                    refreshFileData(fileNo);
                    break;
                }

                case MSG_GET_MAC_FILE_TIME:
                {
                    int fileTime = (int)msg.obj;
                    filetimeRefresh(fileTime);
                    break;
                }
                case MSG_GET_MAC_FILE_WORKNUM:
                {
                    int fileWorkNum = (int)msg.obj;
                    fileWorkNumRefresh(fileWorkNum);
                    break;
                }

            }
        }
    }

    //处理计时时间函数
    private void filetimeRefresh(int value) {
        // Shows the machine's work time in seconds as hh:mm:ss. For example, 3725 gives
        // "01:02:05". Clearing the flag stops further time requests for this file.
        timesLabel.setText(String.format("%02d:%02d:%02d" ,value / 3600, value / 60 % 60,value % 60));
        filetimerbool = false;
    }

    //处理工作次数函数
    private void fileWorkNumRefresh(int value) {
        // Pads to at least three digits: 7 becomes "007", 42 becomes "042", and 123 becomes
        // "0123". Clearing the flag stops further count requests.
        String zero = "";
        if(value < 10 ){
            zero = "00";
        }else{
            zero = "0";
        }
        String ok = String.valueOf(value);
        ok  = zero + ok;
        countNumber.setText(ok);
        filenumbool = false;
    }

    //处理文件名刷新函数
    private void refreshFileData(int position) {
        // Chooses what to show from the file number and the presenter's selection ("" or "0" means
        // none). A negative number shows or hides the top bar depending on the selection. A
        // non-negative number without a selection shows stringArray[position] if it is loaded.
        // Otherwise the name is requested, but only while filenamebool is set or the list is full.
        // Each path that shows a file then requests its time and work count.
        Log.i(TAG, "value");
        if(mOnlineOperatePresenter == null){
            return ;
        }
        String strFile = mOnlineOperatePresenter.getFileName();
        boolean isempty = strFile.isEmpty();
        if (strFile.equals("0")) isempty = true;
        if(position < 0){
            if(isempty == false){
                //根据是否有焦点发送字符串来显示不同文件名跟显示隐藏
                View SelectView = findViewById(R.id.layout_top);
                SelectView.setVisibility(View.VISIBLE);
                // 获取父布局的 LayoutParams
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,  // 宽度
                        120 // 高度
                );
                params.setMargins(35, 10, 35, 10); // 左上右下边距
                // 给父布局设置 LayoutParams
                View SelectView_1 = findViewById(R.id.layout_top);
                SelectView_1.setLayoutParams(params);

                //新文件与存在焦点相同时
                int filePostion = stringArray.indexOf(strFile);
                if(filePostion != -1){
                    //相同
                    strFile += ".OUT";
                    fileName.setText(strFile);
                    // A change of displayed file re-enables the time and count requests so the new
                    // file's values are fetched.
                    if(this.fileNumber != filePostion){
                        filenumbool = true;
                        filetimerbool = true;
                        this.fileNumber = filePostion;
                    }
                    //发送命令
                    requestFileTimeAndWorkNum(filePostion);
                }else{
                    Select_RowNum = FileNameActivity.StaticRow;
                    if(Select_RowNum == -1){
                        //不相同
                        strFile +=".OUT";
                        fileName.setText(strFile);
                    } else {
                        if(stringArray.size() >= ScrollDown10){
                            filenamebool = true;
                        }
                        if(filenamebool == true){
                            Arrays.fill(mBuffer, (byte) (0));
                            mBuffer[0]= (byte) Select_RowNum;
                            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILENAME, mBuffer,0);
                        }
                        //发送命令！！！！！！！！！！！！！！！！！
                        requestFileTimeAndWorkNum(Select_RowNum);
                    }
                }
            } else {
                View SelectView = findViewById(R.id.layout_top);
                SelectView.setVisibility(View.INVISIBLE);
                // 获取父布局的 LayoutParams
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,  // 宽度
                        10 // 高度
                );
                // 给父布局设置 LayoutParams
                View SelectView_1 = findViewById(R.id.layout_top);
                SelectView_1.setLayoutParams(params);
            }
        }else{
            if(isempty == false){
                //新文件与存在焦点相同时
                int filePostion = stringArray.indexOf(strFile);
                if(filePostion != -1){
                    //相同
                    strFile += ".OUT";
                    fileName.setText(strFile);
                    if(this.fileNumber != filePostion){
                        filenumbool = true;
                        filetimerbool = true;
                        this.fileNumber = filePostion;
                    }
                    //发送命令
                    requestFileTimeAndWorkNum(filePostion);
                }else{
                    Select_RowNum = FileNameActivity.StaticRow;
                    if(Select_RowNum == -1){
                        if(stringArray.size() >= ScrollDown10){
                            filenamebool = true;
                        }
                        if(filenamebool == true){
                            Arrays.fill(mBuffer, (byte) (0));
                            mBuffer[0]= (byte) position;
                            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILENAME, mBuffer, 0);
                        }
                        requestFileTimeAndWorkNum(position);
                    }else{
                        //不相同
                        if(stringArray.size() >= ScrollDown10){
                            filenamebool = true;
                        }
                        if(filenamebool == true){
                            Arrays.fill(mBuffer, (byte) (0));
                            mBuffer[0]= (byte) Select_RowNum;
                            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILENAME, mBuffer,0);
                        }
                        //发送命令！！！！！！！！！！！！！！！！！
                        requestFileTimeAndWorkNum(Select_RowNum);
                    }
                }
            } else {
                //根据position来获取ArrayList文件

                if(this.fileNumber != position){
                    filenumbool = true;
                    filetimerbool = true;
                    this.fileNumber = position;
                }

                // Uses the cached name when the list already reaches this index. For example,
                // position 2 with 5 stored names shows stringArray.get(2) + ".OUT".
                if(stringArray.size() > position){
                    strFile = stringArray.get(position);
                    strFile += ".OUT";
                    fileName.setText(strFile);
                    requestFileTimeAndWorkNum(position);
                } else {
                    if(stringArray.size() >= ScrollDown10){
                        filenamebool = true;
                    }
                    if(filenamebool == true){
                        Arrays.fill(mBuffer, (byte) (0));
                        mBuffer[0]= (byte) position;
                        mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILENAME, mBuffer,0);
                    }
                    requestFileTimeAndWorkNum(position);
                }
            }
        }
    }
    //执行发送计时次数的命令！
    private void requestFileTimeAndWorkNum(int fileIndex) {
        //清空buffer
        Arrays.fill(mBuffer, (byte) (0));
        // Both requests share the same buffer with the file index in byte 0. Each is sent only
        // while its flag is still set.
        mBuffer[0]= (byte) fileIndex;
        if(filetimerbool == true) {
            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILEWORKTIME, mBuffer, 0);              //发送时间命令！
        }

        if(filenumbool == true){
            mOnlineOperatePresenter.onlineOperateRequest((byte) 1, MAC_ONLINE_OPS.MAC_GET_FILEWORKNUM, mBuffer,0);      //发送次数命令！
        }
    }

    /**
     * Work plus paused shows the pause icon with "continue" and stops the elapsed counter. Work
     * plus working shows "pause" and runs the counter. Any other work state keeps the "start"
     * text. Idle restores "start", stops and zeroes the counter, and re-enables the time and count
     * requests. Any other machine state changes nothing.
     */
    private void updateStartBtnView(int macStat, int macWorkingStat) {
        Log.i(TAG, "updateStartBtnView macStat = " + macStat);

        int startIconId = R.drawable.icon_start;
        int startStringId = R.string.start;
        if (macStat == MAC_STATE_WORK) {
            startIconId = R.drawable.icon_pause;
            if (macWorkingStat == MAC_WORKING_STATE_PAUSE) {
                startStringId = R.string.goon;

                startbool = false;

            } else if (macWorkingStat == MAC_WORKING_STATE_WORKING) {
                startStringId = R.string.pause;

                startbool = true;

            }

            updateStartBtnViewInternal(startIconId, startStringId);
        } else if (macStat == MAC_STATE_IDLE) {
            updateStartBtnViewInternal(startIconId, startStringId);

            startbool = false;
            filetimerbool = true;                    //再次打开计时发送
            filenumbool = true;                      //再次打开次数发送
            seconds = 0;

        }
    }

    private void updateStartBtnViewInternal(int startIconId, int startStringId) {
        Drawable topDrawable = getResources().getDrawable(startIconId);
        // setCompoundDrawables draws a drawable only with its bounds set, so the bounds are taken
        // from its minimum size.
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        mBtnStart.setCompoundDrawables(null, topDrawable, null, null);
        mBtnStart.setText(startStringId);
    }

    /**
     * Called in pairs: the register methods in onResume and the unregister methods in onPause.
     */
    private native boolean nativeOnlineOperateListenerRegister();
    private native boolean nativeOnlineOperateListenerUnregister();
    private native boolean nativeConnectOperateListenerRegister();
    private native boolean nativeConnectOperateListenerUnregister();
    private native boolean nativeGetMacStatListenerRegister();
    private native boolean nativeGetMacStatListenerUnregister();
}
