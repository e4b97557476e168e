/*
 * Wraps the base context of every activity that extends it, before any resources are resolved.
 */
package cn.com.ralrizo.laser.view;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.utils.LanguageUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;

/**
 * The app's activities: their resources resolve in the language saved under STR_LANGUAGE.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is read through the application context, not newBase. Application.onCreate
        // runs before any activity attaches, so MyApplication.getContext is already set. An unset
        // value "" falls through to the system locale.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, SettingSharedPreference.getInstance(MyApplication.getContext()).
                getString("STR_LANGUAGE", "")));
    }
}
