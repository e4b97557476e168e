package cn.com.ralrizo.laser;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import cn.com.ralrizo.laser.ui.guide.GuideFragment;
import cn.com.ralrizo.laser.ui.home.HomeFragment;
import cn.com.ralrizo.laser.view.BaseActivity;

/**
 * The main screen: the home screen under a toolbar, and a drawer that opens Settings, Version,
 * Language, Guide and Wi-Fi. Each screen writes its title into the bar's tv_title; btn_drawer_back
 * goes back to home. Started with GuideFragment.FLAG_SHOW_GUIDE, the home screen replays its guide.
 */
public class NavMainActivity extends BaseActivity implements HomeFragment.ShowGuideCallback {
    private boolean mShowGuide;
    private NavController mNavController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens set their title in onAttach, which needs the bar, so none is restored
        // before it exists: the navigation starts afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_nav_main);
        setCustomActionBar();
        mShowGuide = getIntent().getBooleanExtra(GuideFragment.FLAG_SHOW_GUIDE, false);
        initNavigation();
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View customView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_main, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        customView.findViewById(R.id.btn_drawer_back).setOnClickListener(v ->
                mNavController.popBackStack(R.id.nav_home, false));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void initNavigation() {
        NavHostFragment navHost = NavHostFragment.create(R.xml.mobile_navigation);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, navHost)
                .setPrimaryNavigationFragment(navHost)
                .commitNow();
        mNavController = navHost.getNavController();
        NavigationView navView = findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(navView, mNavController);
    }

    @Override
    public boolean getShowGuide() {
        return mShowGuide;
    }

    @Override
    public void setShowGuide(boolean bShow) {
        mShowGuide = bShow;
    }
}
