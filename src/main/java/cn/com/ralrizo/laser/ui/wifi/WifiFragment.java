/*
 * Lets the user enter a device IP address, stores it in shared preferences, and asks a
 * ConnectPresenter to connect while a non-cancelable dialog shows progress. When the view is told
 * the attempt is done, it waits 200 ms and then asks the presenter whether the link is up.
 * isConnectedAsk schedules a 5-second check that switches the dialog to a failure message unless
 * isConnected has set the flag first. The isConnected flag, guarded by mConnectLock, and the
 * single mHandler tie these callbacks together, so they all depend on onCreateView having run.
 */
package cn.com.ralrizo.laser.ui.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.presenter.ConnectPresenter;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.ConnectMvpViewInterface;

public class WifiFragment extends Fragment implements ConnectMvpViewInterface {
    private static final String TAG = "WifiFragment";
    private WifiViewModel mModel;
    private ConnectPresenter mPresenter;

    private EditText mEtIp;
    private AlertDialog mDialog;
    /**
     * Reset to false on each Connect click and set to true by the first isConnected report; the
     * delayed failure check reads it to decide whether to show connect_fail.
     */
    private boolean isConnected = false;
    /**
     * An empty int array used only as a monitor object, held while the failure check reads
     * isConnected and while isConnected sets it.
     */
    private Object mConnectLock = new int[]{};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mModel =
                ViewModelProviders.of(this).get(WifiViewModel.class);
        View root = inflater.inflate(R.layout.fragment_wifi, container, false);

        // The handler is bound to the thread that runs onCreateView. onConnectDone, isConnectedAsk
        // and isConnected all post through it, so none of them may run before the view is created.
        mHandler = new Handler();
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is an AppCompatActivity whose ActionBar has a custom view containing
        // tv_title; any other host fails on the cast or on a null lookup.
        AppCompatActivity act = (AppCompatActivity) context;
        // 得到ActionBar
        ActionBar actionBar = act.getSupportActionBar();
        // 获取自定义的控件
        View view_actionbar = actionBar.getCustomView();
        TextView tv_title =
                view_actionbar.findViewById(R.id.tv_title);
        tv_title.setText(R.string.nav_main_wifi);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = activity.getSupportActionBar();
        android.view.View view_actionbar = actionbar.getCustomView();
        final ImageButton btn_back =
                view_actionbar.findViewById(R.id.btn_drawer_back);
        // Only the button lookup is null-checked; the ActionBar and its custom view must exist.
        if (null != btn_back) {
            btn_back.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEtIp = view.findViewById(R.id.et_ip);

        final SharedPreferences sharedPref =
                SettingSharedPreference.getInstance(getActivity());
        // Restores the last address typed; when nothing has been saved the field starts empty.
        String ip = sharedPref.getString("STR_IP_ADDRESS", "");
        mEtIp.setText(ip);

        mPresenter = new ConnectPresenter(getActivity(), this);
        // Paired with the unregister call in onDestroyView.
        nativeConnectOperateListenerRegister();

        view.findViewById(R.id.btn_connect).setOnClickListener(v -> {
            String ipAddrStr = mEtIp.getText().toString();

            // The address is saved before connecting, so it comes back next time even if the
            // attempt fails; commit writes synchronously.
            SharedPreferences.Editor editor = sharedPref.edit();
            Log.i(TAG, "ip address = " + ipAddrStr);
            editor.putString("STR_IP_ADDRESS", ipAddrStr);
            editor.commit();

            // The dialog is built once and reused across clicks; its OK button only dismisses it.
            if (mDialog == null) {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                normalDialog.setTitle("");
                normalDialog.setCancelable(false);
                normalDialog.setPositiveButton(getString(R.string.ok),
                        (dialog, which) -> mDialog.dismiss());
                mDialog = normalDialog.create();
            }

            mDialog.setMessage(getString(R.string.connecting));
            mDialog.show();
            // getButton returns the button only after show(), so the button is hidden after
            // showing the dialog; it stays hidden until a result arrives.
            Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.INVISIBLE);

            // Cleared so that success from an earlier attempt cannot hide the failure message for
            // this one.
            isConnected = false;
            mPresenter.connectRequest(ipAddrStr);
        });
    }

    @Override
    public void onConnectDone(boolean connected) {
        // The connected argument is not used; whatever the outcome, the presenter is queried 200
        // ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.isConnectedAsk();
            }
        }, 200);
    }

    private Handler mHandler;
    @Override
    public void isConnectedAsk() {
        Log.i(TAG, "isConnectedAsk");

        // Each call queues another 5000 ms check. If no isConnected report has set the flag by
        // then, the message becomes connect_fail and OK is shown so the user can dismiss it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mConnectLock) {
                    if (!isConnected) {
                        mDialog.setMessage(getString(R.string.connect_fail));
                        Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 5000);
    }

    /**
     * connectState is ignored. Only the first report after a click changes the dialog; later ones
     * do nothing until the next click clears the flag.
     */
    public void isConnected(int connectState) {
        if (isConnected == false) {
            mDialog.setMessage(getString(R.string.connect_success));

            synchronized (mConnectLock) {
                isConnected = true;
            }
            // Drops every pending runnable on this handler, including the 5 s failure check and
            // any 200 ms query, so a failure message cannot replace the success message.
            mHandler.removeCallbacksAndMessages(null);
            // The message is set directly on the calling thread, while showing the OK button is
            // posted to the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the native listener registered in onViewCreated before the presenter
        // disconnects.
        nativeConnectOperateListenerUnregister();
        mPresenter.disconnectRequest();
        // A connect still under way reports to no view, and its pending checks are dropped.
        mPresenter.detachView();
        mHandler.removeCallbacksAndMessages(null);
    }

    private native boolean nativeConnectOperateListenerRegister();

    private native boolean nativeConnectOperateListenerUnregister();
}
