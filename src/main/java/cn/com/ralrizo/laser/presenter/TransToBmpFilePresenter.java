/*
 * Starts a BMP conversion through TransToBmpFileModel and forwards the destination path to the
 * view's transferDone. The callback reads the view field, which detachView clears, so a conversion
 * that finishes after detach reaches no view.
 */
package cn.com.ralrizo.laser.presenter;

import cn.com.ralrizo.laser.model.Callback;
import cn.com.ralrizo.laser.model.TransToBmpFileModel;
import cn.com.ralrizo.laser.view.MvpView;

public class TransToBmpFilePresenter {
    private MvpView view;
    private TransToBmpFileModel model;

    public TransToBmpFilePresenter(MvpView viewImpl) {
        view = viewImpl;

        model = new TransToBmpFileModel(new Callback() {
            @Override
            public void onResult(String dst) {
                if (view != null) {
                    view.transferDone(dst);
                }
            }
        });
    }

    public void request(String src, String dst) {
        model.request(src, dst);
    }

    public void detachView() {
        view = null;
        model.detachView();
    }
}
