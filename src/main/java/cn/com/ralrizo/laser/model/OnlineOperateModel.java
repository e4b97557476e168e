/*
 * Runs an online operation through the shared JNI bitmap helper and then reports completion to a
 * callback through a Handler message. The constructor takes the helper from the application
 * object, so the context must be an Activity, and it calls initEnv before any request can run.
 * onlineOperateRequest calls the helper synchronously on the caller's thread and only then posts
 * the done message. MyHandler is created in init, so it is bound to the looper of the thread that
 * built the model, and the callback runs on that thread.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class OnlineOperateModel {
    private static final int FLAG_OPERATE_DONE = 100;

    private OnlineOperateCallback mCallback;
    private MyHandler mHandler;
    private Context mContext;
    private JniBmpHelper mJniBmpHelper;

    public OnlineOperateModel(Context context, OnlineOperateCallback callback) {
        mCallback = callback;
        mContext = context;
        init(mContext);
    }

    private void init(Context context) {
        mJniBmpHelper = ((MyApplication)((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
        mHandler = new MyHandler();
    }

    public void onlineOperateRequest(byte trans,long mac_op,byte[] payload,long needrd) {

        mJniBmpHelper.onlineOperate(trans,mac_op,payload,needrd);

        Message msg = mHandler.obtainMessage();
        msg.what = FLAG_OPERATE_DONE;
        // The flag sent is fixed at true, whatever the helper call did.
        msg.obj = true;
        mHandler.sendMessage(msg);

    }

    public void setFileName(String filename) {
        mJniBmpHelper.setFileName(filename);
    }

    public String getFileName() {
        return mJniBmpHelper.getFilename();
    }

    public void setMainPathstring(String pathString) {
        mJniBmpHelper.setMainPathstring(pathString);
    }

    public void setCurrentFileSum(int numFiles, boolean isFirstFile) {
        mJniBmpHelper.setCurrentFileSum(numFiles,isFirstFile);
    }

    public void detachView() {
        // Drops a done message that is still queued, so the callback is not invoked after
        // detaching.
        mHandler.removeCallbacksAndMessages(null);
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mCallback != null && msg.what == FLAG_OPERATE_DONE) {
                mCallback.onOperateDone((Boolean) msg.obj);
            }
        }
    }
}
