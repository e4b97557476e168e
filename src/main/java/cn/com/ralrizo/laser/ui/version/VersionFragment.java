/*
 * Version screen: shows the installed version name, keeps the installed version code, and on the
 * update button asks UpdateAppUtils.checkUpdate for the published version. The callback compares
 * the published code with the stored one and either opens a dialog offering the download or shows
 * a toast. A failed check also ends in a toast. The dialog is built once and then reused for every
 * later show or hide.
 */
package cn.com.ralrizo.laser.ui.version;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import clwang.chunyu.me.wcl_update_app.UpdateAppUtils;
import clwang.chunyu.me.wcl_update_app.networks.UpdateInfo;

import cn.com.ralrizo.laser.R;

public class VersionFragment extends Fragment {

    private static final String TAG = "VersionFragment";

    //app名称
    private static final String INFO_NAME = "激光";
    //app存储的名称
    private static final String STORE_APK = "laser.apk";

    private VersionViewModel mVersionViewModel;

    private UpdateAppUtils.UpdateCallback mUpdateCallback;
    private AlertDialog mAlertDialog;

    /**
     * Stays 0 until the version code observer runs; while it is 0, any published code above 0
     * counts as newer.
     */
    private int mVersionCode = 0;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mVersionViewModel =
                ViewModelProviders.of(this).get(VersionViewModel.class);
        View root = inflater.inflate(R.layout.fragment_version, container, false);

        // Created before the button is wired, since the click listener hands this callback to
        // checkUpdate.
        mUpdateCallback = new UpdateAppUtils.UpdateCallback() {


            @Override
            public void onSuccess(UpdateInfo updateInfo) {

                // 软件版本检测是否有更新
                if (updateInfo.VersionCode > mVersionCode) {
                    // Only a strictly greater code opens the dialog. For example, local 5 and
                    // published 5 give the latest-version toast, while published 6 gives the
                    // dialog.
                    showDialog(updateInfo, true);
                } else {
                    Toast.makeText(getContext(), getString(R.string.latest_version), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError() {
                Toast.makeText(getContext(), getString(R.string.update_check_error), Toast.LENGTH_SHORT).show();
            }
        };



        final TextView textView = root.findViewById(R.id.tv_version);
        // Observed with the fragment as lifecycle owner, so the version name is filled into the
        // string resource once the fragment is started.
        mVersionViewModel.getVerName(getActivity()).observe(this, s -> {
            textView.setText(String.format(getString(R.string.fragment_version_version_tips, s)));
        });

        // Keeps the latest version code in mVersionCode for the comparison in the update callback.
        mVersionViewModel.getVerCode(getActivity()).observe(this, integer -> {
            mVersionCode = integer;
            Log.i(TAG,"mVersionCode = "+mVersionCode);
        });

        root.findViewById(R.id.btn_sw_update).setOnClickListener(v -> {
            UpdateAppUtils.checkUpdate(mUpdateCallback);
        });
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((TextView)((AppCompatActivity)context).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(R.string.nav_main_version);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btn_drawer_back).setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is built only while mAlertDialog is null, so its texts and the updateInfo
     * captured by the download button come from the first call; later calls only show it or hide
     * it, as isShow selects.
     */
    private void showDialog(UpdateInfo updateInfo,boolean isShow) {
        if (mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View v = View.inflate(getContext(), R.layout.layout_dialog_version, null);
            // A null updateInfo, as the cancel button passes, leaves the texts as laid out; this
            // matters only if the dialog does not exist yet.
            if (updateInfo != null) {

                ((TextView) v.findViewById(R.id.tv_version_no)).setText(updateInfo.VersionName);
                ((TextView) v.findViewById(R.id.tv_version_date)).setText(updateInfo.UpdateDate);
                ((TextView) v.findViewById(R.id.tv_version_size)).setText(String.format("%d KB", updateInfo.ApkSize));
            }
            v.findViewById(R.id.btn_cancel).setOnClickListener(btnView -> {
                // Cancel reuses this method with isShow false, which only hides the cached dialog.
                showDialog(null, false);
            });
            v.findViewById(R.id.btn_download).setOnClickListener(btnView -> {

                Toast.makeText(getContext(),getString(R.string.start_download),Toast.LENGTH_SHORT).show();
                // The download saves the APK under STORE_APK and passes INFO_NAME as its name.
                UpdateAppUtils.downloadApk(getContext(), updateInfo, INFO_NAME, STORE_APK);

            });
            builder.setView(v);
            // The back key can also cancel the dialog.
            builder.setCancelable(true);

            mAlertDialog = builder.create();
        }

        if (isShow) {
            mAlertDialog.show();
        } else {
            mAlertDialog.hide();
        }

    }


}
