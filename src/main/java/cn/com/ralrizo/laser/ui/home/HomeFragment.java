/*
 * Runs the home screen, where each of four buttons opens a different activity; the first button
 * checks all-files access on Android 11 and later. When the host reports a pending guide through
 * ShowGuideCallback, the flag is cleared and a chain of highlight overlays walks the buttons in
 * the order first, second, four, third. Each overlay is built by showGuideViewBase and started
 * from the previous one's onDismiss. onAttach must run before onViewCreated, since it stores the
 * callback read there; onResume resets the action-bar title and hides its back button.
 */
package cn.com.ralrizo.laser.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavComponent;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.ui.album.AlbumNavActivity;
import cn.com.ralrizo.laser.ui.creation.CreationMainActivity;
import cn.com.ralrizo.laser.ui.handle.HandleActivity;
import cn.com.ralrizo.laser.ui.material.MaterialMainActivity;

import com.binioter.guideview.Guide;
import com.binioter.guideview.GuideBuilder;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private View mRootView;
    private static final String TAG = "HomeFragment";
    private HomeViewModel viewModel;
    private static final String KEY_FIRST_TIME = "firstTime";
    private static final String PREFS_FILE = "MyPrefsFile";


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Kept so the showGuideView methods can look up their target buttons after onCreateView
        // has returned.
        mRootView = root;

        View first = root.findViewById(R.id.btn_first);
        first.setOnClickListener(this);
        View second = root.findViewById(R.id.btn_second);
        second.setOnClickListener(this);
        View third = root.findViewById(R.id.btn_third);
        third.setOnClickListener(this);
        View four = root.findViewById(R.id.btn_four);
        four.setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is cleared before posting, so one request shows the guide once rather than
        // again each time the view is recreated.
        if (mShowGuideCallback.getShowGuide()) {
            mShowGuideCallback.setShowGuide(false);
            ImageButton toGuideView = view.findViewById(R.id.btn_third);
            // Posting defers the guide until the queued layout work has run, so the highlighted
            // buttons have positions. The view looked up here is used only for its message queue.
            toGuideView.post(new Runnable() {
                @Override
                public void run() {
                    showGuideView();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {


        // All four buttons share this listener, registered in onCreateView, and are told apart by
        // view id.
        switch (v.getId()) {
            case R.id.btn_first:
                // 获取保存在SharedPreferences中的登录状态信息
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // Reads a login flag from the "MyPrefs" file, defaulting to false when absent. It
                // is only logged and does not change which branch runs below.
                boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);
                // 构建日志消息
                String logMessage = "状态为：" + isLoggedIn;
                // 输出日志到控制台
                Log.e(TAG, logMessage);
                // == [文件操作]
                try {
                    // On API 30 and later without all-files access, the tap opens the system
                    // settings page for this package instead of the album, so the album opens only
                    // on a later tap once access is granted. Below API 30 the album opens
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)                         // 11,30
                    {
                        if (!Environment.isExternalStorageManager()) {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            Log.e(TAG,"获取所有文件权限");
                        } else {
                            Intent intent = new Intent(getActivity(), AlbumNavActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(getActivity(), AlbumNavActivity.class);
                        startActivity(intent);
                    }

                }catch (Throwable t){
                    // Any failure, such as no activity handling the settings intent, is printed
                    // and swallowed, so the tap does nothing rather than crash.
                    t.printStackTrace();
                }
                Log.e(TAG,"是第一次启动");

                // === [文件操作]
                break;
            case R.id.btn_second:
                startActivity(new Intent(getActivity(), HandleActivity.class));
                break;
            case R.id.btn_third:
                startActivity(new Intent(getActivity(), MaterialMainActivity.class));
                break;
            case R.id.btn_four:
                // The static resolution field on MyApplication is assigned before the creation
                // screen starts, and it keeps that value for any later reader.
                MyApplication.resolution=508;
                startActivity(new Intent(getActivity(), CreationMainActivity.class));
                break;
            default:
                break;
        }
    }

    //是否有文件读写权限
    private boolean hasPermission(Context context) {
        return  ContextCompat.checkSelfPermission(context, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) == PackageManager.PERMISSION_GRANTED ;
    }
    // 判断 app是否获取全部文件权限
    public boolean hasFilePermissions(String packageName) {

        // Asks the PackageManager whether the given package holds MANAGE_EXTERNAL_STORAGE. Any
        // exception from the check is printed and reported as not granted.
        final PackageManager packageManager = getActivity().getPackageManager();

        try {

            int permission = packageManager.checkPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE, packageName);

            return permission == PackageManager.PERMISSION_GRANTED;

        } catch (Exception e) {

            e.printStackTrace();

        }
        return false;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, undoing the title and visible back button that GuideFragment and
        // LanguageFragment set on the shared action bar.
        TextView tv_title = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv_title.setText(R.string.app_name);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btn_drawer_back).setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the host activity itself; it is set in onAttach and read in onViewCreated.
     */
    private ShowGuideCallback mShowGuideCallback;
    @Override
    public void onAttach(@NonNull Context context) {
        // The cast below throws ClassCastException if the host activity does not implement
        // ShowGuideCallback.
        super.onAttach(context);
        // 宿主Activity需实现ShowGuideCallback，强转即可
        mShowGuideCallback = (ShowGuideCallback) context;
    }

    /**
     * The host keeps the pending-guide flag: getShowGuide is read once per view creation, and
     * setShowGuide(false) consumes it.
     */
    public interface ShowGuideCallback {

        boolean getShowGuide();

        void setShowGuide(boolean bShow);
    }

    /**
     * Builds one overlay: a mask with alpha 150 around targetView, a highlight with corner 20 and
     * padding 10, and a NavComponent carrying text. A null listener is allowed and simply not
     * registered. The guide is shown over getActivity(), so this must run while the fragment is
     * attached.
     */
    public void showGuideViewBase(View targetView, String text, GuideBuilder.OnVisibilityChangedListener listener) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        if (listener != null) {
            builder.setOnVisibilityChangedListener(listener);
        }
        NavComponent nav = new NavComponent();
        nav.setText(text);
        builder.addComponent(nav);
        Guide guide = builder.createGuide();
        guide.show(getActivity());
    }

    /**
     * First step of the chain, on btn_first; dismissing it starts showGuideView2.
     */
    public void showGuideView() {
        showGuideViewBase(mRootView.findViewById(R.id.btn_first), getString(R.string.button_first_guide),
        new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }
            @Override
            public void onDismiss() {
                showGuideView2();
            }
        });
    }

    /**
     * Second step, on btn_second; its dismissal jumps to showGuideView4, so btn_four is
     * highlighted before btn_third.
     */
    public void showGuideView2() {
        showGuideViewBase(mRootView.findViewById(R.id.btn_second), getString(R.string.button_second_guide),
        new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }
            @Override
            public void onDismiss() {
                showGuideView4();
            }
        });
    }

    /**
     * Last step, on btn_third; its empty onDismiss ends the chain.
     */
    public void showGuideView3() {
        showGuideViewBase(mRootView.findViewById(R.id.btn_third), getString(R.string.button_third_guide),
        new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Third step, on btn_four; dismissing it continues with showGuideView3.
     */
    public void showGuideView4() {
        showGuideViewBase(mRootView.findViewById(R.id.btn_four), getString(R.string.button_four_guide),
        new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }
            @Override
            public void onDismiss() {
                showGuideView3();
            }
        });
    }

    public  boolean ischeckpermission = false;
}
