/*
 * Lets the user pick the app language from a five-entry dialog: four choices and a cancel entry.
 * init must load the labels into mItems before initViews sets the button text from the stored
 * preference, so that order in onViewCreated has to be kept. Choosing a language stores its code
 * under STR_LANGUAGE, updates the button and restarts NavMainActivity in a fresh task. Below
 * Android N the locale is also applied directly through LanguageUtil.
 */
package cn.com.ralrizo.laser.ui.language;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.utils.LanguageUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;

public class LanguageFragment extends Fragment {

    private static final String TAG = "LanguageFragment";
    private LanguageViewModel mLanguageViewModel;
    private Button mBtnLanguage;
    /**
     * Built on the first showDialog call and reused afterwards for both showing and dismissing.
     */
    private AlertDialog mDialog;
    /**
     * Labels indexed 0 to 4: the system option, then the three languages in the order getLanIndex
     * and the dialog switch use, then cancel at 4.
     */
    private CharSequence[] mItems = new CharSequence[5];


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mLanguageViewModel =
                ViewModelProviders.of(this).get(LanguageViewModel.class);
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        initViews(view);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Requires an AppCompatActivity host whose action-bar custom view contains tv_title;
        // otherwise the cast or the chained calls throw.
        TextView tv_title = ((AppCompatActivity) context).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv_title.setText(R.string.nav_main_language);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btn_drawer_back).setVisibility(View.VISIBLE);
    }

    private void initViews(View view) {
        mBtnLanguage = view.findViewById(R.id.btn_language);
        mBtnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(true);
            }
        });
        // An unset preference reads as "", which getLanIndex maps to index 0, so a first run shows
        // the system-language label.
        String language = SettingSharedPreference.getInstance(getActivity()).getString("STR_LANGUAGE", "");
        mBtnLanguage.setText(mItems[getLanIndex(language)]);

    }

    /**
     * Maps a stored code to its mItems index: "" gives 0, "zh" 1, "tw" 2, "en" 3, and any other
     * code also falls back to 0. A null argument would throw, since equals is called on it.
     */
    private int getLanIndex(String language) {
        int index = 0;
        if (language.equals("")) {
            index = 0;
        } else if (language.equals("zh")) {
            index = 1;
        } else if (language.equals("tw")) {
            index = 2;
        } else if (language.equals("en")) {
            index = 3;
        }
        return index;
    }

    /**
     * The dialog is created lazily on the first call, so its item labels are fixed from then on.
     * isShow true shows it; false dismisses it.
     */
    private void showDialog(boolean isShow) {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setItems(mItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectLanguage = "";
                    switch (which) {
                        case 0:
                            selectLanguage = "";
                            break;
                        case 1:
                            selectLanguage = "zh";
                            break;
                        case 2:
                            selectLanguage = "tw";
                            break;
                        case 3:
                            selectLanguage = "en";
                            break;
                        // Index 4 is the cancel entry, so the dialog closes with nothing saved and
                        // no restart.
                        case 4:
                            showDialog(false);
                            return;
                        default:
                            break;
                    }
                    mBtnLanguage.setText(mItems[getLanIndex(selectLanguage)]);

                    SharedPreferences.Editor editor = SettingSharedPreference.getInstance(getActivity()).edit();
                    editor.putString("STR_LANGUAGE", selectLanguage);
                    // commit writes synchronously, so the stored code is in place before
                    // changeLanguage restarts the activity.
                    editor.commit();

                    showDialog(false);

                    changeLanguage(selectLanguage);
                }
            });
            mDialog = builder.create();
        }
        if (isShow) {
            mDialog.show();
        } else {
            mDialog.dismiss();
        }
    }

    private void init() {
        mItems[0] = getString(R.string.language_system);
        mItems[1] = getString(R.string.language_chinese);
        mItems[2] = getString(R.string.language_tchinese);
        mItems[3] = getString(R.string.language_english);
        mItems[4] = getString(R.string.cancel);
    }

    private void changeLanguage(String language) {
        // Before Android N the locale is changed here on the application context; from N on, this
        // method only restarts the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(MyApplication.getContext(), language);
        }
        Intent intent = new Intent(getActivity(), NavMainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the activities in the current task and starts
        // NavMainActivity as the root of a new one, so every screen is created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
