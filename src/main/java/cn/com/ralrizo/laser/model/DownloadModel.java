/*
 * Runs the native carve conversion and the machine connect and disconnect calls on background
 * threads, using the JNI helper shared through MyApplication. A finished carve is posted to
 * DownloadHandler, which runs on the thread that built the model and passes the path to
 * DownloadCallback. A failed carve passes null.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class DownloadModel {

    private static final int FLAG_CARVE_DONE = 104;
    private static final int FLAG_CONNECT_DONE = 105;

    private Context mContext;
    private DownloadHandler mHandler;
    private DownloadCallback mCallback;
    private JniBmpHelper mJniBmpHelper;

    public DownloadModel(Context context, DownloadCallback callback) {
        mCallback = callback;
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        // Requires an Activity whose Application is MyApplication, or the casts throw.
        mJniBmpHelper = ((MyApplication) ((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
        mHandler = new DownloadHandler();
    }

    public void carveRequest(final String path, final String outputPath,final double pitch) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // pitch goes straight to the native carve; a failure posts null instead of the
                // path.
                boolean isOk = mJniBmpHelper.grayBmpToCarve(path, outputPath,pitch);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_CARVE_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }
        }).start();


    }

    public void connectRequest(final String ip) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the native connect returns; the boolean is then
                // boxed into the message.
                boolean isOk = mJniBmpHelper.connect(ip);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_CONNECT_DONE;
                msg.obj = isOk;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    public void disconnectRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing is posted after the disconnect, so no callback reports it.
                mJniBmpHelper.disconnect();
            }

        }).start();
    }

    public void detachView() {
        // Clears only what is already queued; a worker that finishes later still posts.
        mHandler.removeCallbacksAndMessages(null);
    }

    class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null callback drops the result without delivering it.
            if (null == mCallback) {
                return;
            }
            switch (msg.what) {

                case FLAG_CARVE_DONE:
                    mCallback.onCarveDone((String) msg.obj);
                    break;

                // Codes with no case here fall through and are ignored.
                default:
                    break;
            }

        }
    }
}
