/*
 * Forwards machine parameter settings to the JNI bitmap helper held by the application.
 * Construction needs an Activity context, because the helper is taken from its Application, and it
 * calls initEnv first. Each setter is a direct synchronous pass-through on the caller's thread.
 * The callback argument is ignored, so nothing is reported back.
 */
package cn.com.ralrizo.laser.model;

import android.app.Activity;
import android.content.Context;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.data.SpeedInterItem;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

import java.util.ArrayList;

public class ParamSetupModel {
    private static final int FLAG_CONNECT_DONE = 105;
    private static final int FLAG_DISCONNECT_DONE = 106;
    private static final int FLAG_IS_CONNECTED_ASK = 107;

    private Context mContext;
    private JniBmpHelper mJniBmpHelper;

    public ParamSetupModel(Context context, ParamSetupCallback callback) {
        mContext = context;
        init(mContext);
    }

    private void init(Context context) {
        mJniBmpHelper = ((MyApplication)((Activity) context).getApplication()).getJniBmpHelper();
        mJniBmpHelper.initEnv();
    }

    public void setUpCoorType(char axis) {
        mJniBmpHelper.setUpCoorType(axis);
    }

    public void setUpLocationType(char mode) {
        mJniBmpHelper.setUpLocationType(mode);
    }

    public void setUpSpeed(int speed) {
        mJniBmpHelper.setUpSpeed(speed);
    }

    public void setUpPower( double _power) {
        mJniBmpHelper.setUpPower(_power);
    }

    public void setSpeedInter(ArrayList<SpeedInterItem> list) {
        mJniBmpHelper.setSpeedInter(list);
    }

    public void setFileName(String filename) {
        mJniBmpHelper.setFileName(filename);
    }

    /**
     * Nothing to release here, because this model keeps no handler or thread.
     */
    public void detachView() {
    }
}
