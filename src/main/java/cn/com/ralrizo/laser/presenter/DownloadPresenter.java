/*
 * Sends a carve request with source, destination and pitch to DownloadModel, and passes the
 * resulting destination path back to the view. The view is read through DownloadPresenter.this, so
 * the callback sees the field that detachView sets to null rather than the constructor parameter.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;

import cn.com.ralrizo.laser.model.DownloadCallback;
import cn.com.ralrizo.laser.model.DownloadModel;
import cn.com.ralrizo.laser.view.DownloadMvpViewInterface;

public class DownloadPresenter {
    private DownloadMvpViewInterface view;
    private DownloadModel model;

    public DownloadPresenter(Context context, DownloadMvpViewInterface view) {
        this.view = view;
        model = new DownloadModel(context, new DownloadCallback() {
            @Override
            public void onCarveDone(String dstPath) {
                if (DownloadPresenter.this.view != null) {
                    DownloadPresenter.this.view.onCarveDone(dstPath);
                }
            }
        });
    }

    public void carveRequest(String srcPath, String dstPath, double pitch) {
        model.carveRequest(srcPath, dstPath, pitch);
    }

    public void detachView() {
        view = null;
        model.detachView();
    }
}
