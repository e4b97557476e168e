/*
 * Connects to and disconnects from the machine through the shared JNI helper, each call on its own
 * background thread. Connect and status-check results are posted to ConnectHandler, which runs on
 * the thread that built the model and forwards them to ConnectCallback. Disconnect posts nothing.
 * detachView drops queued messages.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class ConnectModel {

    /**
     * These codes overlap numerically with BmpModel's, but each model owns its own Handler, so the
     * two sets never meet.
     */
    private static final int FLAG_CONNECT_DONE = 105;
    private static final int FLAG_DISCONNECT_DONE = 106;
    private static final int FLAG_IS_CONNECTED_ASK = 107;

    private Context mContext;
    private ConnectHandler mHandler;
    private ConnectCallback mCallback;
    private JniBmpHelper mJniBmpHelper;

    public ConnectModel(Context context, ConnectCallback callback) {
        mCallback = callback;
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        // Requires an Activity whose Application is MyApplication, or the casts throw.
        mJniBmpHelper = ((MyApplication) ((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
        mHandler = new ConnectHandler();
    }

    public void connectRequest(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks the worker until the native connect returns; the boolean is boxed into
                // obj for the handler's cast.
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
                // No message follows, so callers get no notice of the outcome.
                mJniBmpHelper.disconnect();
            }

        }).start();
    }

    /**
     * Returns true at once, before the check has run. The native isConnect result is not passed
     * on; onIsConnectedAsk only signals that the check finished.
     */
    public boolean isConnectedAsk(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                mJniBmpHelper.isConnect();

                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_IS_CONNECTED_ASK;
                mHandler.sendMessage(msg);
            }
        }).start();
        return true;
    }

    public void detachView() {
        mHandler.removeCallbacksAndMessages(null);
    }

    class ConnectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null callback drops the result without delivering it.
            if (null == mCallback) {
                return;
            }
            switch (msg.what) {
                case FLAG_CONNECT_DONE:
                    mCallback.onConnectDone((Boolean) msg.obj);
                    break;

                case FLAG_IS_CONNECTED_ASK:
                    mCallback.onIsConnectedAsk();
                    break;

                // Codes with no case here are ignored.
                default:
                    break;
            }
        }
    }
}
