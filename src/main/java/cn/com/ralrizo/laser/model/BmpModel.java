/*
 * Runs native bitmap passes on a new background thread for each request, then reports back through
 * a Handler created on the thread that built the model. The passes are black-and-white, gray,
 * brightness, contrast, dot halftone, dither, reverse and resolution change. Each worker posts a
 * message whose what names the pass and whose obj holds the output path on success or null on
 * failure; the resolution pass posts a Boolean instead. ModelHandler maps each flag to the
 * matching BmpCallback method. Every pass reads MyApplication.resolution when it runs, not when it
 * is requested.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class BmpModel {

    /**
     * Message codes that ModelHandler switches on, so each must stay distinct within this class.
     * Gray, brightness and contrast all post FLAG_GRAY_DONE, so a listener cannot tell those three
     * passes apart.
     */
    private static final int FLAG_BW_DONE = 100;
    private static final int FLAG_GRAY_DONE = 101;
    private static final int FLAG_NET_DONE = 102;
    private static final int FLAG_DIFF_DITHER_DONE = 103;
    private static final int FLAG_CARVE_DONE = 104;
    private static final int FLAG_RESOLUTION_DONE = 105;
    private static final int FLAG_RESERVE_DONE = 106;

    /**
     * Fixed file that the reverse pass reads from; it is built once at class load from the
     * external storage root.
     */
    public static final String REVERSE_OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/laser/" + "resever_output.bmp";

    /**
     * Holds the last value passed to resolutionRequestSync and starts at 258; the asynchronous
     * resolutionRequest leaves it unchanged.
     */
    int fenbianlv_change = 258;
    private Context mContext;
    private ModelHandler mHandler;
    private BmpCallback mCallback;
    private JniBmpHelper mJniBmpHelper;

    public BmpModel(Context context, BmpCallback callback) {
        mCallback = callback;
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        // The context must be an Activity whose Application is MyApplication, or these casts throw
        // ClassCastException. The JNI helper is shared app-wide, and initEnv runs again each time
        // a model is built.
        mJniBmpHelper = ((MyApplication) ((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
        // The no-argument Handler binds to the constructing thread's Looper, so handleMessage and
        // every callback run on that thread.
        mHandler = new ModelHandler();
    }

    //黑白处理
    public void bwRequest(final String path, final String outputPath, final int fansezhuanwhiteandblack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOk = false;
                // With the flag 0, only the bw pass runs, and it reads outputPath rather than
                // path, so outputPath must already hold an image. Any other value first writes a
                // gray copy of path to outputPath, then converts that file in place. A failed gray
                // step skips the bw step and reports null.
                if(fansezhuanwhiteandblack == 0){
                    isOk =  mJniBmpHelper.bwProcessBitmapFile(outputPath, outputPath, MyApplication.resolution);
                }
                else {
                    isOk =  mJniBmpHelper.grayProcessBitmapFile(path, outputPath, MyApplication.resolution);
                    if(isOk){
                        isOk = mJniBmpHelper.bwProcessBitmapFile(outputPath, outputPath, MyApplication.resolution);
                    }
                }

                Log.e("BmpModel", "bwRequest：" + isOk);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_BW_DONE;
                // Failure is signalled only by a null path, so receivers of onBwDone must
                // null-check their argument.
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    public void reSerRequest(final String path, final String outputPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the reverse pass sets isOk; its input is REVERSE_OUTPUT_PATH and its output
                // is outputPath.
                mJniBmpHelper.grayProcessBitmapFile(path, outputPath, MyApplication.resolution);
                Log.e("BmpModel","获取到的分辨率：" + MyApplication.resolution);
                // Only this call's boolean decides what gets posted, so onReserDone receives
                // outputPath even if the gray step above returned false.
                boolean isOk =  mJniBmpHelper.reserProcessBitmapFile(REVERSE_OUTPUT_PATH, outputPath, MyApplication.resolution);
                Log.e("BmpModel","输出的路径>>>>>>>：" + outputPath);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_RESERVE_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    public void grayRequest(final String path, final String outputPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes a gray copy of path to outputPath at the global resolution; the result
                // comes back through onGrayDone.
                boolean isOk = mJniBmpHelper.grayProcessBitmapFile(path, outputPath, MyApplication.resolution);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_GRAY_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Works the same way as grayRequest, but rate goes unchanged to the native brightness pass;
     * the result still arrives in onGrayDone.
     */
    public void grayBrightRequest(final String path, final String outputPath,final double rate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOk = mJniBmpHelper.grayBrightProcessBitmapFile(path, outputPath,rate, MyApplication.resolution);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_GRAY_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Passes rate unchanged to the native contrast pass; the result still arrives in onGrayDone,
     * like the other gray variants.
     */
    public void grayContrastRequest(final String path, final String outputPath,final double rate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOk = mJniBmpHelper.grayContrastProcessBitmapFile(path, outputPath,rate, MyApplication.resolution);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_GRAY_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * dir, size and the reverse flag go unchanged to the native dot conversion together with the
     * global resolution; the result comes back through onNetDone.
     */
    public void netRequest(final String path, final int dir, final double size, final String outputPath, final int Reverse_color_tonetworkpoint) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOk = mJniBmpHelper.grayBmpToDots(path, dir, size, outputPath, MyApplication.resolution, Reverse_color_tonetworkpoint);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_NET_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }

        }).start();
    }


    public void diffDitherRequest(final String path, final String outputPath, final int fansezhuansandian) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reverse flag is passed unchanged along with the global resolution; a false
                // result posts null to onDitherDone.
                boolean isOk = mJniBmpHelper.grayBmpToDiffDither(path, outputPath, MyApplication.resolution,fansezhuansandian);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_DIFF_DITHER_DONE;
                msg.obj = isOk ? outputPath : null;
                mHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Runs the resolution change on the calling thread and blocks until the native call returns.
     * Its boolean result is not kept and no callback fires. The field is updated only after the
     * native call returns.
     */
    public void resolutionRequestSync(final String path, final float factor, final int fenbianlv_change){
        mJniBmpHelper.nativeResolutionBitmapFile(path,factor,fenbianlv_change);
        this.fenbianlv_change = fenbianlv_change;
    }

    /**
     * Asynchronous variant that reports the native result through onResolutionDone and does not
     * touch the fenbianlv_change field.
     */
    public void resolutionRequest(final String path, final float factor, final int fenbianlv_change) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOk = mJniBmpHelper.nativeResolutionBitmapFile(path,factor,fenbianlv_change);
                Message msg = mHandler.obtainMessage();
                msg.what = FLAG_RESOLUTION_DONE;
                // Autoboxed to Boolean, so obj is never null for this flag and the cast in
                // handleMessage always succeeds.
                msg.obj = isOk;
                mHandler.sendMessage(msg);
            }

        }).start();
    }


    public void detachView() {
        // Passing null removes every message already queued on this handler. A worker that
        // finishes afterwards still posts, and that message is still delivered.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Non-static inner class, so it reads the enclosing model's mCallback each time a message
     * arrives.
     */
    class ModelHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null callback drops the result without delivering it.
            if (null == mCallback) {
                return;
            }
            switch (msg.what) {
                case FLAG_BW_DONE:
                    mCallback.onBwDone((String) msg.obj);
                    break;
                case FLAG_GRAY_DONE:
                    mCallback.onGrayDone((String) msg.obj);
                    break;
                case FLAG_NET_DONE:
                    mCallback.onNetDone((String) msg.obj);
                    break;
                case FLAG_DIFF_DITHER_DONE:
                    mCallback.onDitherDone((String) msg.obj);
                    break;
                case FLAG_CARVE_DONE:
                    mCallback.onCarveDone((String) msg.obj);
                    break;
                case FLAG_RESOLUTION_DONE:
                    // The cast matches the boxed value posted by resolutionRequest.
                    mCallback.onResolutionDone((Boolean) msg.obj);
                    break;

                case FLAG_RESERVE_DONE:
                    mCallback.onReserDone((String) msg.obj);
                    break;
            }
        }
    }
}
