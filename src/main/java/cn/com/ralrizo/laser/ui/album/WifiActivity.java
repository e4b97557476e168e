/*
 * Hosts a WifiFragment under a custom toolbar. The activity sets up the action bar first and then
 * adds a single fresh fragment, in that order. The bar shows the Wi-Fi title and a back button,
 * and its home button is hidden.
 */
package cn.com.ralrizo.laser.ui.album;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.ui.wifi.WifiFragment;
import cn.com.ralrizo.laser.view.BaseActivity;

public class WifiActivity extends BaseActivity {
    private static final String TAG = WifiActivity.class.getSimpleName();
    private WifiFragment mWifiFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WifiFragment sets the title in onAttach, which needs the bar, so none is restored before
        // it exists: initViews adds the one fragment afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_wifi);
        initViews();


    }

    private void initViews() {
        setCustomActionBar();
        // A new fragment is created on every onCreate; because super got a null state, no earlier
        // copy is restored.
        mWifiFragment = new WifiFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, mWifiFragment).show(mWifiFragment);
        transaction.commit();
    }

    // Custom actionbar
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar here, so getSupportActionBar() below returns
        // a bar for it.
        setSupportActionBar(toolbar);


        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.output);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar
                .LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.layout_action_bar_output_file, null);
        final ActionBar actionBar = getSupportActionBar();

        // The custom view fills the bar (MATCH_PARENT, centred).
        actionBar.setCustomView(customView, lp);
        //Set display options  显示自定义属性

        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Title and home icon are turned off, so only the inflated custom view is visible.
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) actionBar.getCustomView().findViewById(R.id.tv_title)).setText(R.string.nav_main_wifi);
        // The custom back arrow behaves like the system back key.
        actionBar.getCustomView().findViewById(R.id.btn_backward).setOnClickListener(view -> {
            onBackPressed();
        });
        // This screen uses only the back button.
        actionBar.getCustomView().findViewById(R.id.btn_home).setVisibility(View.GONE);

    }
}
