/*
 * Queues online operations onto a private HandlerThread, so the model's synchronous helper call
 * runs off the caller's thread, and passes completion on to the view. The model is built on the
 * thread that constructs the presenter, so its done messages come back on that thread, not on the
 * worker. The file-name and path setters skip the queue and go straight to the model on the
 * calling thread.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.com.ralrizo.laser.model.OnlineOperateCallback;
import cn.com.ralrizo.laser.model.OnlineOperateModel;
import cn.com.ralrizo.laser.view.OnlineOperateMvpViewInterface;

public class OnlineOperatePresenter {
    private static final String TAG = "OnlineOperatePresenter";

    private OnlineOperateMvpViewInterface view;
    private OnlineOperateModel model;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public OnlineOperatePresenter(Context context, OnlineOperateMvpViewInterface viewImpl) {
        view = viewImpl;
        // The thread must be started before getLooper is called, because getLooper waits for the
        // started thread to create its looper.
        mHandlerThread = new HandlerThread("OnlineOperatePresenterHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        model = new OnlineOperateModel(context, new OnlineOperateCallback() {
            @Override
            public void onOperateDone(boolean ret) {
                // Here view is the field, because the constructor parameter is named viewImpl, so
                // the null set by detachView is seen.
                if (view != null) {
                    view.onOperateDone(ret);
                }
            }
        });
    }

    public void onlineOperateRequest(final byte trans, final long mac_op, byte[] payload, final long needrd) {

        // Each request runs 50 ms after posting. The payload is copied now, so the caller may
        // reuse its array meanwhile. Once detachView has quit the looper, new posts are dropped.
        final byte[] sent = payload.clone();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                model.onlineOperateRequest(trans, mac_op, sent, needrd);
            }
        }, 50);
    }


    /**
     * Clears the view, drops the model's pending done messages, drops queued operations and then
     * stops the looper. An operation that is already running on the worker still finishes, but its
     * result meets a null view and is discarded.
     */
    public void detachView() {
        view = null;
        model.detachView();
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
    }

    /**
     * Runs on the caller's thread, so it can take effect before a request that was posted earlier
     * but is still waiting out its delay.
     */
    public void setFileName(String filename) {
        model.setFileName(filename);
    }

    public String getFileName() {
        return model.getFileName();
    }

    public void setMainPathstring(String pathString) {
        model.setMainPathstring(pathString);
    }

    public void setCurrentFileSum(int numFiles, boolean isFirstFile) {
        model.setCurrentFileSum(numFiles,isFirstFile);
    }
}
