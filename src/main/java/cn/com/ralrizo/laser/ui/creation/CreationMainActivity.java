/*
 * Creation screen that hosts three tabs: sketch, text and barcode. All three are added hidden in
 * one transaction, and then exactly one is shown. The text tab is chosen when a
 * "PIC_EDIT_PIC_PATH" extra is present; otherwise the sketch tab is shown. The visible tab reports
 * its drawing view through setUpView. The okay button renders that view at most 800 px wide, trims
 * the unused white space, saves it to PicModeFragment.INPUT_PATH and asks BmpPresenter to gray it.
 * When the presenter calls onGrayDone, the gray output is opened in OutputFileSetupActivity.
 */
package cn.com.ralrizo.laser.ui.creation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.presenter.BmpPresenter;
import cn.com.ralrizo.laser.ui.album.OutputFileSetupActivity;
import cn.com.ralrizo.laser.ui.album.PicModeFragment;
import cn.com.ralrizo.laser.utils.BitmapDeleteNoUseSpaceUtil;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.view.BaseActivity;
import cn.com.ralrizo.laser.view.BmpMvpViewInterface;

/**
 * 创作主界面
 */
public class CreationMainActivity extends BaseActivity implements CreationTabCb , BmpMvpViewInterface {
    private static final String TAG = CreationMainActivity.class.getSimpleName();
    private CreationSketchFragment mSketchFragment;
    private CreationTextFragment mTextFragment;
    private CreationBarcodeFragment mBarcodeFragment;
    /**
     * The view that the okay button renders; it is set only through setUpView, so a tab must
     * report its view before export.
     */
    private View mDisplayView;
    private BmpPresenter mBmpPresenter;
    public String mPicPathInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No tab is restored: initViews adds all three afresh, so none would stand beside them.
        super.onCreate(null);
        setContentView(R.layout.activity_creation_main);
        init();
        initViews();
    }

    private void init() {
        // This activity is both the context and the view callback, so the presenter's results
        // arrive in the on...Done methods below.
        mBmpPresenter = new BmpPresenter(this,this);
    }

    private void initViews() {
        setCustomActionBar();
        mSketchFragment = new CreationSketchFragment();
        mTextFragment = new CreationTextFragment();
        mBarcodeFragment = new CreationBarcodeFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All three tabs are added but hidden; the mode methods then switch which one is visible.
        transaction.add(R.id.fragment_container, mSketchFragment).hide(mSketchFragment);
        transaction.add(R.id.fragment_container, mTextFragment).hide(mTextFragment);
        transaction.add(R.id.fragment_container, mBarcodeFragment).hide(mBarcodeFragment);
        transaction.commit();

        // The choice of first tab is made after the add transaction is committed; the show/hide
        // transaction is queued behind it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPicPathInput = bundle.getString("PIC_EDIT_PIC_PATH");
            Log.i(TAG, "mPicPathInput = " + mPicPathInput);
            if (mPicPathInput != null) {
                textMode();
            } else {
                sketchMode();
            }
        } else {
            sketchMode();
        }
    }

    // Custom actionbar
    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar here, so getSupportActionBar() below returns
        // a bar for it.
        setSupportActionBar(toolbar);


        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar
                .LayoutParams.MATCH_PARENT, Gravity.CENTER);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.layout_action_bar_creation, null);
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(customView, lp);
        //Set display options  显示自定义属性

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) actionBar.getCustomView().findViewById(R.id.tv_title)).setText(R.string.creation_title);
        // The custom back arrow behaves like the system back key.
        actionBar.getCustomView().findViewById(R.id.btn_backward).setOnClickListener(view -> {
            onBackPressed();
        });
        actionBar.getCustomView().findViewById(R.id.btn_okay).setOnClickListener(view -> {
            Log.i(TAG, "width = "+mDisplayView.getWidth());
            Log.i(TAG, "height = "+mDisplayView.getHeight());
            int width = mDisplayView.getWidth();
            int height = mDisplayView.getHeight();

            // Caps the width at 800 and keeps the aspect ratio, e.g. 1000x500 gives factor 1.25
            // and 800x400; the height is truncated to an int.
            if (width > 800) {
                float factor = (float)width / 800;
                height = (int) (height / factor);
                width = 800;
            }
            Bitmap bmpRaw = BmpUtils.createViewBitmap(mDisplayView, width, height);
            // Crops the unused white border before saving, so the gray step works on the content
            // only.
            Bitmap bmpNoSpace = BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(bmpRaw);
            BmpUtils.saveBmp(bmpNoSpace, PicModeFragment.INPUT_PATH);
            // The result comes back asynchronously through onGrayDone.
            mBmpPresenter.grayRequest(PicModeFragment.INPUT_PATH,PicModeFragment.GRAY_OUTPUT_PATH);
        });
    }

    @Override
    public void undo() {
        // Undo, redo and erase only show a toast here.
        Toast.makeText(getApplicationContext(),"undo", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void redo() {
        Toast.makeText(getApplicationContext(),"redo", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sketchMode() {
        // Each mode method shows one tab and hides the other two in a single transaction.
        getSupportFragmentManager().beginTransaction().show(mSketchFragment).hide(mTextFragment).hide(mBarcodeFragment).commit();
    }

    @Override
    public void eraserMode() {
        Toast.makeText(getApplicationContext(),"erase", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void textMode() {
        getSupportFragmentManager().beginTransaction().hide(mSketchFragment).show(mTextFragment).hide(mBarcodeFragment).commit();
    }

    @Override
    public void barcodeMode() {
        getSupportFragmentManager().beginTransaction().hide(mSketchFragment).hide(mTextFragment).show(mBarcodeFragment).commit();
    }

    @Override
    public void setUpView(View displayView) {
        // Called by the tabs to name the view that the okay button should export.
        mDisplayView = displayView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up arrow goes back like the custom back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public void onGrayDone(String pathLoad) {
        Intent intent = new Intent(this, OutputFileSetupActivity.class);
        // Passes the fixed gray output path, not `pathLoad`, so the next screen always reads
        // GRAY_OUTPUT_PATH.
        intent.putExtra("PIC_EDIT_PIC_PATH", PicModeFragment.GRAY_OUTPUT_PATH);

        startActivity(intent);
    }

    /**
     * This screen only requests gray conversion, and the other presenter callbacks do nothing
     * here.
     */
    @Override
    public void onBwDone(String pathLoad) {

    }

    @Override
    public void onDitherDone(String pathLoad) {

    }

    @Override
    public void onReserDone(String pathLoad) {

    }

    @Override
    public void onResolutionDone(boolean bolSuccess) {

    }

    @Override
    public void onCarveDone(String pathLoad) {

    }

    @Override
    public void onNetDone(String pathLoad) {

    }
}
