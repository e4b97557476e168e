/*
 * Asks GetTimeModel for a total time for a source file, given mechanical info and pitch, and hands
 * the result to the view's onGetTimeDone.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;

import cn.com.ralrizo.laser.data.CMechanicalInfo;
import cn.com.ralrizo.laser.model.GetTimeCallback;
import cn.com.ralrizo.laser.model.GetTimeModel;
import cn.com.ralrizo.laser.view.GetTimeMvpViewInterface;

public class GetTimePresenter {
    private GetTimeMvpViewInterface view;
    private GetTimeModel model;

    public GetTimePresenter(Context context, GetTimeMvpViewInterface view) {
        this.view = view;
        model = new GetTimeModel(context, new GetTimeCallback() {
            @Override
            public void onGetTimeDone(long totalTime) {
                // Goes through GetTimePresenter.this so the null set by detachView takes effect; a
                // bare view would name the constructor parameter, which is never cleared.
                if (GetTimePresenter.this.view != null) {
                    GetTimePresenter.this.view.onGetTimeDone(totalTime);
                }
            }
        });
    }

    public void getTimeRequest(String srcPath, String dstPath, CMechanicalInfo cMechanicalInfo,double pitch){
        model.getTimeRequest(srcPath, dstPath, cMechanicalInfo,pitch);

    }

    public void detachView() {
        view = null;
        model.detachView();
    }
}
