/*
 * Estimates a job's time on a background thread by passing two image paths, a CMechanicalInfo and
 * the pitch to the native getTime. The long result goes through WorkHandler on the thread that
 * built the model to GetTimeCallback.onGetTimeDone. detachView drops a result that is still
 * queued.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.data.CMechanicalInfo;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class GetTimeModel {

    /**
     * This is the only code the handler acts on. Its value repeats BmpModel's FLAG_BW_DONE, but
     * the handlers are separate, so they cannot collide.
     */
    private static final int FLAG_GET_TIME_DONE = 100;

    private Context mContext;
    private WorkHandler mHandler;
    private GetTimeCallback mCallback;
    private JniBmpHelper mJniBmpHelper;

    public GetTimeModel(Context context, GetTimeCallback callback) {
        mCallback = callback;
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        // Requires an Activity whose Application is MyApplication, or the casts throw.
        mJniBmpHelper = ((MyApplication) ((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
        mHandler = new WorkHandler();
    }

    public void getTimeRequest(final String path, final String outputPath, final CMechanicalInfo cMechanicalInfo, final double pitch) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                long time = mJniBmpHelper.getTime(path, outputPath, cMechanicalInfo, pitch);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_GET_TIME_DONE;
                // Autoboxed to Long, so the cast in handleMessage depends on obj staying a Long.
                msg.obj = time;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    public void detachView() {
        // Removes queued messages only; a getTime still running will post afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }

    class WorkHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null callback drops the estimate without delivering it.
            if (null == mCallback) {
                return;
            }
            switch (msg.what) {
                case FLAG_GET_TIME_DONE:
                    mCallback.onGetTimeDone((Long) msg.obj);
                    break;

                default:
                    break;
            }

        }
    }
}
