/*
 * Shows the machine's work files as rows with a number, name, work time and work count, and lets
 * the user pick, delete, clear or re-read them before going back to HandleActivity. onResume
 * registers native listeners and asks ConnectPresenter to connect. Once isConnected is called, a
 * 100 ms Timer resends each pending request to OnlineOperatePresenter until the matching reply
 * callback clears its flag. Reply callbacks hand their values to MyHandler, which adds or updates
 * rows on the main thread. timeNum, workNum, flushedfrequency and the boolean flags are shared by
 * the timer thread, the callback thread and the UI, and together they decide which index is asked
 * for next.
 */
package cn.com.ralrizo.laser.ui.handle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.model.MAC_ONLINE_OPS;
import cn.com.ralrizo.laser.model.OnlineOperateListenerInterface;
import cn.com.ralrizo.laser.presenter.ConnectPresenter;
import cn.com.ralrizo.laser.presenter.OnlineOperatePresenter;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.BaseActivity;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;
import cn.com.ralrizo.laser.view.OnlineOperateMvpViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileNameActivity extends BaseActivity
          implements View.OnClickListener,
          OnlineOperateMvpViewInterface, OnlineOperateListenerInterface,
          ConnectMvpViewInterface {
    private static final String TAG = FileNameActivity.class.getSimpleName();
    /**
     * Payload for requests sent from taps and buttons. It is zeroed before each use, and byte 0
     * then carries the row index.
     */
    private byte[] mBuffer = new byte[1024];
    private byte[] mTimerBuffer = new byte[1024];   // the poll timer's, so it never overwrites a tap's request
//声明控件对象
    private ImageButton sync_btn,delete_btn,all_delete_btn,confirm_btn;
    private LinearLayout linearLayout;
    /**
     * Coordinate type read from settings in init; in this class it is only logged.
     */
    private int mCoorType;
    private List<String> fileNameArray;   // the name replies add to it on the callback thread
    //记录文件工作次数和时间
    private ArrayList<Integer> fileWorknumArray , fileTimeArray;
    private Timer mTimer;
    private AlertDialog mDialog , jumpMyDialog;
    /**
     * Static, so it outlives this activity. Only the first confirm that still finds filenumber at
     * -1 shows the choose-process dialog; later ones jump at once.
     */
    private static boolean UpDateBool=true;
    private MyHandler mHandler;
    private OnlineOperatePresenter mOnlineOperatePresenter;
    private ConnectPresenter mConnectPresenter;
    /**
     * Poll flags. While filetimerbool or filenumbool is set, the timer resends the time or
     * work-count request, and filetimeRefresh or fileWorkNumRefresh clears it.
     */
    private boolean filetimerbool = true;
    private boolean filenumbool = true;
    /**
     * While Upfilenamebool is set, the timer asks for the name at index flushedfrequency, and the
     * name callback clears it. endfilenamebool is set once an empty name reply marks the end of
     * the list.
     */
    private boolean Upfilenamebool = false;
    private boolean endfilenamebool = false;
    /**
     * Index of the next file name expected. A name reply counts only if its number equals this
     * value, and each accepted name adds one.
     */
    private  int flushedfrequency = 0;
    /**
     * Gate for the scroll listener. The timer keeps it set while timeNum equals workNum and the
     * end of the list has not been reached.
     */
    private boolean updatafilenamebool = true;
    /**
     * Set when a time or work reply is for the last listed row. When both are set, the timer sets
     * ImageViewDisplaybool, which lets a tap request a preview image.
     */
    private boolean callbacktimebool = false;
    private boolean callbackworkbool = false;
    private boolean ImageViewDisplaybool = false;
    /**
     * Index of the selected row. A tap sets it from the row's printed number, and confirm, delete
     * and preview send it in byte 0.
     */
    private int selectRowNum  = 0; //监听是哪一个子文件
    /**
     * Row indexes used by the next time and work-count requests. Sync sets both to -1, and each
     * batch of 10 names adds one.
     */
    private int timeNum = 0;
    private int workNum = 0;
    /**
     * File number stored by macParamFileSelectNumberCb and passed to HandleActivity as
     * File_NUMBER; it stays -1 until that callback runs.
     */
    private int filenumber = -1 ;
    /**
     * Blocks a second sync tap until a time or work reply clears it.
     */
    private boolean syncbool = false;
    private ScrollView scrollViewupdata;
    /**
     * Batch size: names are counted in steps of 10, and tap rounding uses the same step.
     */
    private int ScrollDown10 = 10;
    /**
     * Guards the isConnected check in the delayed connect-fail runnable.
     */
    private Object mConnectLock = new Object();
    private boolean isConnected = false;

    /**
     * Static selected row. Confirm sets it to the chosen index; the back key and the custom back
     * button reset it to -1.
     */
    public static int StaticRow = -1 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up. init runs before initview
        // because initview calls mOnlineOperatePresenter.
        setContentView(R.layout.activity_file_name);
        setCustomActionBar();
        init();
        initview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, so reply callbacks only arrive
        // while this screen is in front.
        nativeOnlineOperateListenerRegister();
        nativeConnectOperateListenerRegister();
        // onPause nulls both dialogs, so they are built again on each resume. Delayed runnables
        // that fire while a dialog is null skip showing it.
        if (null == mDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok),(dialog1,whichButton) ->{
                mDialog.dismiss();
            });
            mDialog = builder.create();
        }
        if (null == jumpMyDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setCancelable(false);
            // OK on this dialog does the same jump as confirm, passing filenumber as it is at the
            // moment of the tap.
            builder.setPositiveButton(getString(R.string.ok),(dialog1,whichButton) ->{
                    //跳转到下一个界面
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("File_NUMBER", filenumber);
                    intent.putExtras(bundle);
                    intent.setClass(FileNameActivity.this, HandleActivity.class);
                    startActivity(intent);
                    finish();
            });
            jumpMyDialog = builder.create();
        }
        // onPause clears isConnected, so every resume connects again and restarts the poll.
        if (!isConnected) {
            // The address comes from settings, with a fixed default when none is saved.
            final String ipAddress = SettingSharedPreference.getInstance(this)
                    .getString("STR_IP_ADDRESS", "192.168.0.51");
            Log.i(TAG, "ip address = " + ipAddress);
            mConnectPresenter.connectRequest(ipAddress);
        }
    }
    //复写返回界面接口，将StaticRow重置为-1
    @Override
    public void onBackPressed() {
        StaticRow = -1 ;
        Intent intent = new Intent();
        intent.setClass(FileNameActivity.this, HandleActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending messages and delayed dialogs, so nothing queued earlier runs against the
        // paused screen.
        mHandler.removeCallbacksAndMessages(null);
        isConnected = false;
        mDialog = null;
        jumpMyDialog = null;
        nativeOnlineOperateListenerUnregister();
        nativeConnectOperateListenerUnregister();
        // Stops polling; a new Timer is created the next time isConnected runs.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (null != mConnectPresenter) {
            mConnectPresenter.disconnectRequest();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mOnlineOperatePresenter) {
            mOnlineOperatePresenter.detachView();
        }
        fileNameArray.clear();
    }

    private void  init() {
        // Created on the main thread during onCreate, so it binds to the main looper and every
        // message and posted runnable runs there.
        mHandler = new MyHandler();
        mOnlineOperatePresenter = new OnlineOperatePresenter(this, this);
        mConnectPresenter = new ConnectPresenter(this, this);

        mCoorType = SettingSharedPreference.getInstance(getApplicationContext())
                    .getInt("STR_COOR_TYPE", 1);
        Log.i(TAG, "coorType" + mCoorType);
    }
    //找控件，并赋予监听事件
    private void initview() {
        linearLayout = findViewById(R.id.linearLayout1);
        //按钮控件的绑定，操作的监听
        sync_btn = findViewById(R.id.sync_gray);
        sync_btn.setOnClickListener(this);
        delete_btn = findViewById(R.id.delete_gray);
        delete_btn.setOnClickListener(this);
        all_delete_btn = findViewById(R.id.all_delete_gray);
        all_delete_btn.setOnClickListener(this);
        confirm_btn = findViewById(R.id.confirm_gray);
        confirm_btn.setOnClickListener(this);
        //接收传递过来的文件名数据
        ArrayList<String> receivedArray = getIntent().getExtras().getStringArrayList("Array");
        // Copy-on-write, so the callback thread can add names while the main thread reads or
        // iterates the list.
        fileNameArray = new CopyOnWriteArrayList<String>();
        fileNameArray.addAll(receivedArray);

        //初始化工作次数和加工时间集合
        fileWorknumArray = new ArrayList<Integer>();
        fileTimeArray = new ArrayList<Integer>();
        //进入动态加载文件名称
        int fileSize = fileNameArray.size();
        //更新发送C/C++层当前文件数与当前预览图片数，获取工时和工作次数
        mOnlineOperatePresenter.setCurrentFileSum(fileSize, true);
        // Both lists start empty here, so each branch fills one 0 per name, and fileloadRefresh
        // prints 00:00:00 and 000 on every row.
        int timeSize = fileTimeArray.size();
        if(fileSize > timeSize){
            fileTimeArray.clear();
            for (int i = 0; i < fileSize; i++) {
                fileTimeArray.add(0);
            }
        }
        int workSize = fileWorknumArray.size();
        if(fileSize > workSize){
            fileWorknumArray.clear();
            for (int i = 0; i < fileSize; i++) {
                fileWorknumArray.add(0);
            }
        }
        fileloadRefresh();

        //获取实例
        scrollViewupdata = findViewById(R.id.scrollviewUpdata);
        //设置监听，用于刷新文件名称
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断SDK版本才能调用此方法
            // Registered only on API 23 and later, so scroll-driven loading never starts on older
            // devices.
            scrollViewupdata.setOnScrollChangeListener((view, i, i1, i2, i3) -> {
                //获取fileNameArray 大小，更新原始数据数组大小
                int lastFileSize = fileNameArray.size();
                // A scroll loads more only if the list is not empty, loading is allowed, and no
                // time or work reply is still pending. The timer then asks for the name at the
                // index equal to the current count, and updatafilenamebool drops so later scroll
                // events do nothing until the timer sets it again.
                if (0 != lastFileSize) {
                    if(updatafilenamebool){
                        if (!filenumbool && !filetimerbool) {
                            updatafilenamebool = false;
                            flushedfrequency = lastFileSize;
                            Upfilenamebool = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * 文件名称操作界面自定义ActionBar
     */
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.file_name);
        ActionBar actionBar = getSupportActionBar();
        // The custom view below replaces the home and title areas, so the title text is set on its
        // own TextView.
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View layoutRealTimeView =
                LayoutInflater.from(this).inflate(R.layout.layout_action_bar_creation, null);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(layoutRealTimeView, params);
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setDisplayShowCustomEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);
        TextView titleObject = supportActionBar.getCustomView().findViewById(R.id.tv_title);
        titleObject.setText(R.string.file_name);
        View backwardObject = supportActionBar.getCustomView().findViewById(R.id.btn_backward);
        View okayObject = supportActionBar.getCustomView().findViewById(R.id.btn_okay);
        // The custom back button does the same as onBackPressed.
        backwardObject.setOnClickListener(v -> {
            StaticRow = -1 ;
            Intent intent = new Intent();
            intent.setClass(FileNameActivity.this, HandleActivity.class);
            startActivity(intent);
            finish();
        });
        // INVISIBLE hides the okay button but keeps its space in the bar.
        okayObject.setVisibility(View.INVISIBLE);
    }

    /*
     * 辅助函数：用于更新 Line 布局下的数据
     */
    private void updateFileinfo(int what, int value) {
        // Routes the value through MyHandler so the view change runs on the main thread; the int
        // is boxed into msg.obj.
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }

    /*
     * 辅助函数：用于更新图片
     */
    private void filesetimageView(String path) {
        ImageView imageView = findViewById(R.id.image_png);
        // If the file cannot be decoded, decodeFile returns null and the image is cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);

    }

    /*
     * 辅助函数：用于更新时间
     */
    private void filetimeRefresh(int number ,int row) {
        // row is the index the reply is for. A reply for a row that is not listed yet only
        // clears the polling flag, which stops the timer resending request 109.
        if (row < fileNameArray.size()) {
            // Splits seconds into hours, minutes and seconds: 3725 gives 3725/3600 = 1, 3725/60%60
            // = 62%60 = 2, 3725%60 = 5, so "01:02:05".
            String durationTxt = String.format("%02d:%02d:%02d",number /3600,number /60%60,number%60);
            // Relies on child view index in linearLayout matching the list index, which holds
            // because rows are added in list order.
            TableLayout table_text = linearLayout.getChildAt(row).findViewById(R.id.table_text_info);
            TextView timestr = table_text.findViewById(R.id.times_str);
            timestr.setText(durationTxt);
            fileTimeArray.set(row ,number);
            timeNum = row;
            filetimerbool = false;
            syncbool = false;
        }else{
            //无法添加文件名中的数据，必须先将文件名数据找出来，然后再找时间
            filetimerbool = false;
            syncbool = false;
        }
        // Marks whether this reply was for the last listed row; with callbackworkbool it drives
        // ImageViewDisplaybool in the timer.
        if(row+1 == fileNameArray.size()){
            callbacktimebool = true;
         }else{
            callbacktimebool = false;
        }
    }

    /*
     * 辅助函数：用于更新工作次数
     */
    private void fileWorkNumRefresh(int number ,int row) {
        if (row < fileNameArray.size()) {
            String durationNumtxt;
            // Pads with zeros: 7 gives "007", 42 gives "042", and 123 gives "0123" because only
            // one 0 is added from 10 upward.
            if(number < 10){
                 durationNumtxt = "00";
            }else{
                 durationNumtxt = "0";
            }
            durationNumtxt = durationNumtxt + String.valueOf(number);

            TableLayout table_text = linearLayout.getChildAt(row).findViewById(R.id.table_text_info);
            TextView strnum = table_text.findViewById(R.id.work_count_str);
            strnum.setText(durationNumtxt);
            fileWorknumArray.set(row ,number);
            workNum = row;
            filenumbool = false;
            syncbool = false;

        }else{
            //无法添加文件名中的数据，必须先将文件名数据找出来，然后再找时间
            filenumbool = false;
            syncbool = false;
        }
        // Same last-row check as for times, feeding the preview gate in the timer.
        if(row+1 == fileNameArray.size()){
            callbackworkbool = true;
        }else{
            callbackworkbool = false;
        }
    }

    /*
     * 辅助函数：单个文件名刷新加载
     */
    private void fileOneLoadRefresh(int row) {
        //添加每一行的数据内容
        View view = View.inflate(this, R.layout.file_scroll_line_item, null);

        TextView textSort = view.findViewById(R.id.sort_str);
        int numNo = row+1;
        // The printed number is row + 1 padded the same way as counts: row 11 gives "012". The
        // touch listener parses this text back into the index.
        String xuhaoid = "00";
        if(numNo >= 10){
            xuhaoid = "0";
        }
        textSort.setText(xuhaoid + String.valueOf(numNo));

        ((TextView) view.findViewById(R.id.file_str_name)).setText(fileNameArray.get(row) + ".OUT");

        // Adds a 0 to both lists so they keep pace with fileNameArray. This only lines up when
        // row equals the previous list size, which is the index that get() reads below.
        fileTimeArray.add(0);
        TextView timestrtxt = view.findViewById(R.id.times_str);

        int timeselect = fileTimeArray.get(row);

        String durationTxt = String.format("%02d:%02d:%02d",timeselect/3600,timeselect/60%60,timeselect%60);
        timestrtxt.setText(durationTxt);

        fileWorknumArray.add(0);
        TextView strnumdurationtxt = view.findViewById(R.id.work_count_str);
        int numworktime = fileWorknumArray.get(row);
        String durationNumtxt = "00";
        if(numworktime >= 10){
            durationNumtxt = "0";
        }
        durationNumtxt = durationNumtxt + String.valueOf(numworktime);
        strnumdurationtxt.setText(durationNumtxt);

        //添加事件监听
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击子控件事件也是这个
                TableLayout tableLayout = v.findViewById(R.id.table_text_info);
                // Finds the previously selected row before selectRowNum changes, so that row can
                // be re-enabled below.
                TableLayout table_text = linearLayout.getChildAt(selectRowNum).findViewById(R.id.table_text_info);
                ImageView imageView = findViewById(R.id.image_png);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //按下，修改背景颜色
                        TextView sortNumText = tableLayout.findViewById(R.id.sort_str);
                        int num ;
                        try
                        {
                            // Recovers the index from the printed number: "012" gives 12, minus 1
                            // is 11. Text that does not parse falls back to row 0.
                            num = Integer.parseInt(sortNumText.getText().toString());
                            num = num -1;
                        }
                        catch (NumberFormatException ex)
                        {
                            System.out.println("无法转换为整数");
                            num = 0;
                        }
                        selectRowNum = num;
                        imageView.setImageResource(R.drawable.ifnull_image);//设置为默认情况下的图像
                        System.out.println("按钮按下了66666。。。图片视图是否显示？"+ImageViewDisplaybool+" 时间："+ timeNum +" 次数：" + workNum);
                        System.out.println("@@@@@@@@@@进来了！" + fileNameArray.size());
                        // Asks for a preview only when the time and work indexes match and the
                        // last row's replies are in. The image path comes back through
                        // macParamPreviewImageCb.
                        if(timeNum == workNum && ImageViewDisplaybool) {
                                Arrays.fill(mBuffer, (byte) 0);
                                mBuffer[0] = (byte) selectRowNum;
                                mOnlineOperatePresenter.onlineOperateRequest(
                                        ((byte) 1), MAC_ONLINE_OPS.MAC_GET_FILEPREVIEW,
                                        mBuffer, 1);
                        }else{
                            System.out.println("哈哈，不点击啊！！！");
                            //将滑动的值设置为ScrollDown10的整数倍
                            timeNum = timeNum - timeNum%ScrollDown10;
                            workNum = workNum - workNum%ScrollDown10;
                            filenumbool = true;
                            filetimerbool = true;
                            ImageViewDisplaybool = false;
                            if(timeNum < fileNameArray.size() || workNum < fileNameArray.size()){
                                //加载文件名称
                                mOnlineOperatePresenter.setCurrentFileSum(fileNameArray.size(), true);
                            }
                        }
                        // The pressed row's table is disabled and the previous selection's is
                        // enabled. A move enables the pressed row again, and lifting the finger
                        // disables it.
                        tableLayout.setEnabled(false);
                        table_text.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        tableLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        tableLayout.setEnabled(false);
                        break;
                    default:
                        tableLayout.setEnabled(false);
                        break;
                }
                // Returning true consumes every event, so this row keeps getting the rest of the
                // gesture.
                return true;
            }
        });
        //添加每一行的数据内容
        linearLayout.addView(view);
    }


    /*
     * 辅助函数：完整文件名刷新加载
     */
    private void fileloadRefresh() {
        // An empty list leaves the layout empty; delete-all and sync depend on this after
        // clearing.
        if(fileNameArray.isEmpty()){
            return ;
        }
        int sizenum = fileNameArray.size();
        for (int i = 0; i < sizenum; i++) {
            View view = View.inflate(this, R.layout.file_scroll_line_item, null);

            TextView textSort = view.findViewById(R.id.sort_str);
            int numNo = i + 1;
            String xuhaoid = "00";
            if(numNo >= 10){
                xuhaoid = "0";
            }
            textSort.setText(xuhaoid + String.valueOf(numNo));

            ((TextView) view.findViewById(R.id.file_str_name)).setText(fileNameArray.get(i) + ".OUT");
            //添加时间和加工次数
            if(sizenum == fileTimeArray.size()) {
                TextView timestrtxt = view.findViewById(R.id.times_str);
                int timeselect = fileTimeArray.get(i);
                String durationTxt = String.format("%02d:%02d:%02d",timeselect/3600,timeselect/60%60,timeselect%60);
                timestrtxt.setText(durationTxt);
            }
            if(sizenum == fileWorknumArray.size()) {
                TextView strnumdurationtxt = view.findViewById(R.id.work_count_str);
                int numworktime = fileWorknumArray.get(i);
                String durationNumtxt = "00";
                if(numworktime >= 10){
                    durationNumtxt = "0";
                }
                durationNumtxt = durationNumtxt + String.valueOf(numworktime);
                strnumdurationtxt.setText(durationNumtxt);
            }
            //添加事件监听
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TableLayout table_text = v.findViewById(R.id.table_text_info);
                    // Looks up the previously selected row before selectRowNum is replaced, so it
                    // can be re-enabled below.
                    TableLayout table_info = linearLayout.getChildAt(selectRowNum).findViewById(R.id.table_text_info);
                    ImageView imageView = findViewById(R.id.image_png);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //按下，修改背景颜色
                            TextView sortNumtext = table_text.findViewById(R.id.sort_str);
                            int num ;
                            try
                            {
                                // "012" gives 12, minus 1 gives list index 11; unparseable text
                                // selects row 0.
                                num = Integer.parseInt(sortNumtext.getText().toString());
                                num = num -1;//变成数组的编号
                            }
                            catch (NumberFormatException ex)
                            {
                                System.out.println("无法转换为整数");
                                num = 0;
                            }
                            selectRowNum = num;
                            imageView.setImageResource(R.drawable.ifnull_image);//设置为默认情况下的图像
                            System.out.println("按钮按下了。。。图片视图是否显示？"+ImageViewDisplaybool+" 时间："+ timeNum +" 次数：" + workNum);
                            System.out.println("@@@@@@@@@@进来了！当前字符串数组是"+ fileNameArray.size());
                            if(timeNum == workNum && ImageViewDisplaybool) {
                                    Arrays.fill(mBuffer, (byte) 0);
                                    mBuffer[0] = (byte) selectRowNum;
                                    mOnlineOperatePresenter.onlineOperateRequest(
                                            ((byte) 1), MAC_ONLINE_OPS.MAC_GET_FILEPREVIEW,
                                            mBuffer, 1);
                            }else{
                                System.out.println("哈哈，不点击啊！");
                                //将滑动的值设置为ScrollDown10的整数倍
                                timeNum = timeNum - timeNum%ScrollDown10;
                                workNum = workNum - workNum%ScrollDown10;
                                filenumbool = true;
                                filetimerbool = true;
                                ImageViewDisplaybool = false;
                                if(timeNum < fileNameArray.size() || workNum < fileNameArray.size()){
                                    //加载文件名称
                                    mOnlineOperatePresenter.setCurrentFileSum(fileNameArray.size(), true);
                                }
                            }
                            table_text.setEnabled(false);
                            table_info.setEnabled(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            table_text.setEnabled(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            table_text.setEnabled(false);
                            break;
                        default:
                            table_text.setEnabled(false);
                            break;
                    }
                    // Consuming every event keeps the rest of the gesture on this row.
                    return true;
                }
            });
            //添加到父布局
            linearLayout.addView(view);
        }
    }
    /**
     * 按钮的监听器实现,onClick();
     */

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_gray:
                // With no files, a delayed dialog asks the user to pick one instead.
                if (fileNameArray.isEmpty()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDialog) {
                                mDialog.setMessage(getString(R.string.Select_work));
                                mDialog.show();
                            }
                        }

                    }, 400);

                } else {
                    // Requires selectRowNum to be a valid index and the stored name to have at
                    // least 8 characters; only the first 8 are sent.
                    String fileFullName = fileNameArray.get(selectRowNum);
                    String txtstrname = fileFullName.substring(0,8);
                    mOnlineOperatePresenter.setFileName(txtstrname);
                    StaticRow = selectRowNum;
                    //发送工编号至C/C++
                    Arrays.fill(mBuffer, (byte) 0);
                    mBuffer[0] = (byte) selectRowNum;
                    // filenumber is read one second later, and holds whatever
                    // macParamFileSelectNumberCb last stored.
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_GET_SELECTWORKDOCUMENT,
                            mBuffer, 0);
                    //延时进行跳转
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // -1 means no file number has been stored yet.
                            switch (filenumber) {
                                case -1:
                                    //弹出框出现
                                    if(UpDateBool){
                                        UpDateBool = false;
                                        if (null != jumpMyDialog) {
                                            jumpMyDialog.setMessage(getString(R.string.Choose_Process));
                                            jumpMyDialog.show();
                                        }
                                    }else{
                                        //跳转到下一个界面
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("File_NUMBER", filenumber);
                                        intent.putExtras(bundle);
                                        intent.setClass(FileNameActivity.this, HandleActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                    break;
                                default:
                                    //跳转到下一个界面
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("File_NUMBER", filenumber);
                                    intent.putExtras(bundle);
                                    intent.setClass(FileNameActivity.this, HandleActivity.class);
                                    startActivity(intent);
                                    finish();
                                    break;
                            }
                        }
                    }, 1000);
                }
                break;
            case R.id.delete_gray:
                if (fileNameArray.isEmpty()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDialog) {
                                mDialog.setMessage(getString(R.string.Select_delete));
                                mDialog.show();
                            }
                        }
                    }, 300);
                } else {
                    Arrays.fill(mBuffer, (byte) 0);
                    // The row is sent in byte 0 with length 0, the same way confirm sends it.
                    mBuffer[0] = (byte) selectRowNum;
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_DELETE_FILE,
                            mBuffer, 0);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDialog) {
                                mDialog.setMessage(getString(R.string.Delete_file));
                                mDialog.show();
                            }
                        }
                    }, 300);
                    // The local lists and rows change at once, without waiting for a reply.
                    // Rebuilding all rows keeps the printed numbers consecutive.
                    linearLayout.removeAllViews();      //清除视图后，再在已有数据上删除SelectRowNUm数组，然后重新导入视图
                    fileNameArray.remove(selectRowNum);
                    fileTimeArray.remove(selectRowNum);
                    fileWorknumArray.remove(selectRowNum);
                    //删除最后一行后，选中行不能越界
                    if (selectRowNum >= fileNameArray.size()) {
                        selectRowNum = 0;
                    }
                    fileloadRefresh();
                }
                break;
            case R.id.all_delete_gray:
                if (fileNameArray.isEmpty()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDialog) {
                                mDialog.setMessage(getString(R.string.Select_delete));
                                mDialog.show();
                            }
                        }
                    }, 300);
                } else {
                    Arrays.fill(mBuffer, (byte) 0);
                    mBuffer[0] = 0 ;
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_DELETE_ALLFILE,
                            mBuffer, 0);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDialog) {
                                mDialog.setMessage(getString(R.string.Delete_file));
                                mDialog.show();
                            }
                        }
                    }, 300);

                    // Delete-all clears the three lists together, so they stay aligned and
                    // fileloadRefresh shows nothing.
                    linearLayout.removeAllViews();
                    fileNameArray.clear();
                    fileTimeArray.clear();
                    fileWorknumArray.clear();
                    fileloadRefresh();
                }
                break;
            case R.id.sync_gray:
                //同步未完成前不能再次点击
                if (!syncbool) {
                    // Everything is reset and the list is read again from the machine. Names
                    // arrive through macParamFilenameCb starting at index 0.
                    syncbool = true;
                    // Set to -1 so that the first full batch of 10 names raises both to 0.
                    timeNum = -1;
                    workNum = -1;
                    selectRowNum = 0;
                    flushedfrequency = 0;
                    updatafilenamebool = true;
                    endfilenamebool = false;
                    ImageView imageView = findViewById(R.id.image_png);
                    // Clearing the preview means a stale image is not shown for a row that may
                    // have changed.
                    imageView.setImageResource(R.drawable.ifnull_image);//设置为默认情况下的图像

                    linearLayout.removeAllViews();
                    fileNameArray.clear();
                    fileTimeArray.clear();
                    fileWorknumArray.clear();
                    Arrays.fill(mBuffer, (byte) 0);
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_GET_FILENAME,
                            mBuffer, 0);
                }
                break;
        }
    }

    @Override
    public void onConnectDone(boolean success) {
        // The success flag is not checked; after 200 ms the presenter is asked whether the
        // connection is up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConnectPresenter.isConnectedAsk();
            }
        }, 200 );
    }

    @Override
    public void isConnectedAsk() {
        Log.i(TAG, "isConnectedAsk");
        // If isConnected has not run within 5 seconds, the connect-fail dialog is shown.
        // isConnected clears all handler messages, which also cancels this check.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // check isConnected for current activity
                synchronized (mConnectLock) {
                    if (isConnected) {
                        return;
                    } else {
                        if (null != mDialog) {
                            mDialog.setMessage(getString(R.string.connect_fail));
                            mDialog.show();
                        }
                    }
                }
            }
        }, 5000);
    }

    /**
     * Acts only on the first call after a resume, because onPause clears isConnected.
     */
    public void isConnected(int result) {
        if (!isConnected) {
            isConnected = true;
            Log.i(TAG, "isConnected");
            // Removes the pending 5-second fail check before the poll starts.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initTimerForCoorStatus();
                }
            });
        }
    }

    /**
     * Starts a 100 ms poll on the Timer's own thread, not the main thread. Each tick resends every
     * request whose flag is still set. A reply callback clears the flag, so a request repeats
     * until it is answered. Every request reuses mTimerBuffer, which is zeroed before byte 0 is
     * written.
     */
    private void initTimerForCoorStatus() {
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //判断是否时间和工作次数只欠一个了，可以更新UI了
                if(callbackworkbool && callbacktimebool){
                    ImageViewDisplaybool = true;
                }else{
                    ImageViewDisplaybool =false;
                }
                // Scroll loading is allowed while both indexes point at the same row and no
                // empty-name end reply has arrived.
                if( timeNum == workNum && !endfilenamebool){
                    updatafilenamebool = true;
                }else{
                    updatafilenamebool = false;
                }
                //事件轮询，判断工作次数
                if (filenumbool) {
                    Arrays.fill(mTimerBuffer, (byte) 0);
                    // Byte 0 holds the row index, so the request asks for the work count of row
                    // workNum.
                    mTimerBuffer[0] = (byte) workNum;
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_GET_FILEWORKNUM,
                            mTimerBuffer, 1);

                }
                //事件轮询，判断时间
                if (filetimerbool) {
                    Arrays.fill(mTimerBuffer, (byte) 0);
                    mTimerBuffer[0] = (byte) timeNum;
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1), MAC_ONLINE_OPS.MAC_GET_FILEWORKTIME,
                            mTimerBuffer, 1);
                }
                if(Upfilenamebool){
                    Arrays.fill(mTimerBuffer, (byte) 0);
                    // Byte 0 holds the index of the next name; this request is sent with length 0.
                    mTimerBuffer[0] = (byte) flushedfrequency;
                    mOnlineOperatePresenter.onlineOperateRequest(((byte) 1),
                            MAC_ONLINE_OPS.MAC_GET_FILENAME, mTimerBuffer, 0);
                }
            }
        };
        mTimer.schedule(timerTask, 0, 100);//0表示第一次执行延迟时间为0，之后每100ms执行一次

    }

    @Override
    public void macParamPreviewImageCb(String imagePath, int fileno) {
        // Runs on the callback thread, so the path is passed to MyHandler and the image is set on
        // the main thread.
        Log.i(TAG, "ImagePath："+imagePath);
        System.out.println("返回了这个图片路径的编号" + fileno  +  "当前文件编号是什么：" + selectRowNum );
        ImageView imageView = findViewById(R.id.image_png);
        //通过Handler在主线程中更新图片
        Message msg = mHandler.obtainMessage();
        msg.what = MyHandler.MSG_GET_MAC_FILE_IMAGE;
        msg.obj = imagePath;
        mHandler.sendMessage(msg);
    }

    @Override
    public void macParamFilenameCb(String fileName, int fileNo) {
        Log.i(TAG, "是的，你进入了获取文件名了");
        // Cleared first, so the timer stops resending the name request whatever this reply holds.
        Upfilenamebool = false;
        System.out.println("打印出FilneNO;" + fileNo + " 当前的值呢？"+ flushedfrequency+ " 文件数组长度："+ fileNameArray.size());
        System.out.println("当前这个timesum" + timeNum + " 工作次数是什么？"+ workNum);
        //判断是否是请求返回的，还是额外多出的无名文件
        if(fileNo != flushedfrequency){
            mOnlineOperatePresenter.setCurrentFileSum(flushedfrequency, false);
            return;
        }else{
            mOnlineOperatePresenter.setCurrentFileSum(flushedfrequency, true);
        }
        //将获取的值放入数组中
        if(fileName.isEmpty()){
            int SizeNum = fileNameArray.size();
            mOnlineOperatePresenter.setCurrentFileSum(SizeNum, false);
            timeNum = timeNum +1;
            workNum = workNum +1;
            //更新时间和工作次数机制
            if(timeNum  < SizeNum && workNum < SizeNum){
                filenumbool = true;
                filetimerbool = true;
            }else{
                timeNum = SizeNum;
                workNum = SizeNum;
            }
            updatafilenamebool = false;
            // Stops the timer from allowing further scroll loading until the next sync.
            endfilenamebool = true;
        }else{
            //截取文件名前缀
            String filenamestrsub = fileName.substring(0,8);
            fileNameArray.add(filenamestrsub);
            if(fileNo == flushedfrequency){
                flushedfrequency = flushedfrequency + 1;
                // The row view is added on the main thread, while the name itself was already
                // appended here on the callback thread.
                updateFileinfo(MyHandler.MSG_GET_MAC_FILE_ONENAME,fileNo);
                // Every tenth name closes a batch: with flushedfrequency at 9, an accepted name
                // makes it 10, 10 % 10 is 0, so the count is sent and time and count polling
                // restarts one index further on.
                if( flushedfrequency%ScrollDown10 == 0){
                    //将当前文件数量，告诉C
                    mOnlineOperatePresenter.setCurrentFileSum(flushedfrequency, true);
                    timeNum = timeNum +1;
                    workNum = workNum +1;
                    filenumbool = true;
                    filetimerbool = true;
                }
            }
        }
    }

    @Override
    public void macParamFileTimeCb(int timeval , int fileIndex) {
        Log.i("@@@@@@@@@@@@时间被调用了","value");
        System.out.println("这个时间的回调函数callbacktime是什么？" + callbacktimebool);
        // The row index goes in arg1 and the seconds in obj; MyHandler applies them on the main
        // thread.
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_GET_MAC_FILE_TIME, fileIndex, 0, timeval));
    }

    @Override
    public void macParamWorkNumCb(int worknum , int fileIndex) {
        Log.i("@@@@@@@@@@@@工作次数被调用了","value");
        System.out.println("这个工作次数的回调函数callbackwork是什么？"+ callbackworkbool);
        // Same routing as times: row index in arg1, count in obj.
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_GET_MAC_FILE_WORKNUM, fileIndex, 0, worknum));
    }

    @Override
    public void macParamFileSelectNumberCb(int filenum) {
        Log.i("^^^^^^^^^^^^^^^^^","value");
        // Written on the callback thread; confirm reads it one second after sending its request.
        filenumber = filenum;
    }

    /**
     * Native hooks that attach this activity to the native reply and connect listeners; they are
     * paired in onResume and onPause.
     */
    private native boolean nativeOnlineOperateListenerRegister();

    private native boolean nativeOnlineOperateListenerUnregister();

    private native boolean nativeConnectOperateListenerRegister();

    private native boolean nativeConnectOperateListenerUnregister();

    /**
     * Axis, file-number and speed callbacks come with the listener interface; this screen ignores
     * them.
     */
    @Override
    public void macParamGetX(double X) {
        //获取X数值
    }
    @Override
    public void macParamGetZ(double Z) {
        //获取Z数值
    }
    @Override
    public void macParamGetU(double U) {
        //获取U数值
    }
    @Override
    public void macParamGetY(double Y) {
        //获取Y数值
    }
    @Override
    public void macParamGetFileNOCb(int FileNO) { }
    @Override
    public void macParamGetKeySpeedXY(double speed) {
        //获取操作速度XY
    }
    @Override
    public void macParamGetKeySpeedZ(double speed) {
        //获取操作速度Z
    }
    @Override
    public void macParamGetKeySpeedU(double speed) {
        //获取操作速度U
    }
    /**
     * Completion callback required by the interface; nothing here depends on it.
     */
    @Override
    public void onOperateDone(boolean success) {
        //获取参数的回调函数
    }
    /**
     * Main-thread handler that turns reply messages into row and image updates. Time and work
     * messages carry the row in arg1 and the value in obj.
     */
    private class MyHandler extends Handler {
        public static final int MSG_GET_MAC_FILE_NAME = 1008;
        public static final int MSG_GET_MAC_FILE_NUMBER = 1009;
        public static final int MSG_GET_MAC_FILE_TIME = 1010;
        public static final int MSG_GET_MAC_FILE_WORKNUM = 1011;
        public static final int MSG_GET_MAC_FILE_IMAGE = 1012;
        public static final int MSG_GET_MAC_FILE_ONENAME = 1013;
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // MSG_GET_MAC_FILE_NUMBER does nothing, and MSG_GET_MAC_FILE_NAME rebuilds every
                // row from the current lists.
                case MSG_GET_MAC_FILE_NUMBER:
                    break;
                case MSG_GET_MAC_FILE_NAME:
                    int num_Name = (int) msg.obj;
                    fileloadRefresh();
                    break;
                case MSG_GET_MAC_FILE_WORKNUM:
                    int num_Work = (int) msg.obj;
                    fileWorkNumRefresh(num_Work, msg.arg1);
                    break;
                case MSG_GET_MAC_FILE_IMAGE:
                    String path = (String) msg.obj;
                    filesetimageView(path);
                    break;
                case MSG_GET_MAC_FILE_ONENAME:
                    // Adds the row for this index, in the order the names were accepted.
                    int num_One = (int) msg.obj;
                    fileOneLoadRefresh(num_One);
                    break;
                case MSG_GET_MAC_FILE_TIME:
                    int num_Time = (int) msg.obj;
                    filetimeRefresh(num_Time, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }
}
