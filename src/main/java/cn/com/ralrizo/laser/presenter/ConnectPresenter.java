/*
 * Forwards connect, disconnect and connection-status requests to ConnectModel and relays its two
 * callbacks to the view. The callbacks reach the view through ConnectPresenter.this, because the
 * constructor parameter of the same name would otherwise be captured, and that copy is never
 * cleared by detachView.
 */
package cn.com.ralrizo.laser.presenter;

import android.content.Context;

import cn.com.ralrizo.laser.model.ConnectCallback;
import cn.com.ralrizo.laser.model.ConnectModel;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;

public class ConnectPresenter {
    private ConnectMvpViewInterface view;
    private ConnectModel model;

    public ConnectPresenter(Context context, ConnectMvpViewInterface view) {
        this.view = view;
        model = new ConnectModel(context, new ConnectCallback() {
            @Override
            public void onConnectDone(boolean ret) {
                if (ConnectPresenter.this.view != null) {
                    ConnectPresenter.this.view.onConnectDone(ret);
                }
            }

            @Override
            public void onIsConnectedAsk() {
                if (ConnectPresenter.this.view != null) {
                    ConnectPresenter.this.view.isConnectedAsk();
                }
            }
        });
    }

    public void connectRequest(String ip) {
        model.connectRequest(ip);
    }

    public void disconnectRequest() {
        model.disconnectRequest();
    }

    /**
     * Returns true unconditionally; any status from the model reaches the view through
     * onIsConnectedAsk.
     */
    public boolean isConnectedAsk() {
        model.isConnectedAsk();
        return true;
    }

    public void detachView() {
        view = null;
        model.detachView();
    }
}
