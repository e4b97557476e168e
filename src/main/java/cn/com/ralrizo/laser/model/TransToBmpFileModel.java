/*
 * Converts a source file to a BMP on a new background thread, then posts the destination path to a
 * Handler that calls the callback. The Handler is bound to the looper of the thread that creates
 * the model, so results arrive on that thread.
 */
package cn.com.ralrizo.laser.model;

import android.os.Handler;
import android.os.Message;

import cn.com.ralrizo.laser.utils.BmpUtils;

public class TransToBmpFileModel {
    private Callback mCallback;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mCallback != null) {
                mCallback.onResult((String) msg.obj);
            }
        }
    };

    public TransToBmpFileModel(Callback callback) {
        mCallback = callback;
    }

    public void request(String srcPath, String dstPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BmpUtils.fileSaveToBmp(srcPath, dstPath);
                Message msg = mHandler.obtainMessage();
                msg.obj = dstPath;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    public void detachView() {
        // Removes a pending result so the callback is not called after detach; a conversion thread
        // that is already running still runs to the end.
        mHandler.removeCallbacksAndMessages(null);
    }
}
