/*
 * Passes parameter settings from the view directly to ParamSetupModel, and each call runs
 * synchronously on the caller's thread. The callback given to the model is an empty
 * implementation, so nothing flows back to the view. The view field is only cleared again, in
 * detachView.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;

import cn.com.ralrizo.laser.data.SpeedInterItem;
import cn.com.ralrizo.laser.model.ParamSetupCallback;
import cn.com.ralrizo.laser.model.ParamSetupModel;
import cn.com.ralrizo.laser.view.ParamSetupMvpViewInterface;

import java.util.ArrayList;

public class ParamSetupPresenter {
    private ParamSetupMvpViewInterface view;
    private ParamSetupModel model;

    public ParamSetupPresenter(Context context, ParamSetupMvpViewInterface view) {
        this.view = view;
        model = new ParamSetupModel(context, new ParamSetupCallback() {
        });
    }

    public void setUpCoorType(char axis) {
        model.setUpCoorType(axis);
    }

    public void setUpLocationType(char mode) {
        model.setUpLocationType(mode);
    }

    public void setUpSpeed(int speed) {
        model.setUpSpeed(speed);
    }

    public void setUpPower( double _power) {
        model.setUpPower(_power);
    }

    public void setSpeedInter(ArrayList<SpeedInterItem> list) {
        model.setSpeedInter(list);
    }

    public void setFileName(String filename) {
        model.setFileName(filename);
    }

    public void detachView() {
        view = null;
        model.detachView();
    }
}
