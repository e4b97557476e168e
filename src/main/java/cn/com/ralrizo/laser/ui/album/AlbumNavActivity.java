/*
 * Lets the user choose a picture either from the album or from the camera, using the TakePhoto
 * library's base activity, and opens AlbumResultActivity with the result. onCreate builds the
 * custom action bar and the TakePhotoHelper. The two click handlers pass a selector code and the
 * library's TakePhoto instance to that helper. When the library reports success, takeSuccess sends
 * the returned image list on as an intent extra. attachBaseContext wraps every context this
 * activity uses in the language saved in settings.
 */
package cn.com.ralrizo.laser.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.TakePhotoHelper;
import cn.com.ralrizo.laser.utils.LanguageUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;

import java.util.ArrayList;

import org.devio.takephoto.app.TakePhotoActivity;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

public class AlbumNavActivity extends TakePhotoActivity {
    /**
     * Created in onCreate; both click handlers use it, so they rely on onCreate having run first.
     */
    private TakePhotoHelper customHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_nav);
        //初始化上方标题栏
        setCustomActionBar();
        //初始化相册与相机的选择
        customHelper = TakePhotoHelper.of();

    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // MATCH_PARENT in both directions with CENTER gravity makes the inflated layout fill the
        // whole bar.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View menuView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_creation, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(menuView, layoutParams);
        // Only the custom view is shown, and home and title are switched off, so the bar shows
        // just the inflated layout.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView nav_tv = actionBar.getCustomView().findViewById(R.id.tv_title);

        nav_tv.setText(R.string.nav_album);

        View backButton = actionBar.getCustomView().findViewById(R.id.btn_backward);
        backButton.setOnClickListener(v -> onBackPressed());
        View okButton = actionBar.getCustomView().findViewById(R.id.btn_okay);
        // INVISIBLE, unlike GONE, keeps the button's space, so the bar's layout stays the same
        // while it cannot be tapped.
        okButton.setVisibility(View.INVISIBLE);
    }


    public void onClickSelect(View v) {
        // The select handler passes 0 and the camera handler passes 1; TakePhotoHelper decides
        // from this code which way to get the picture.
        customHelper.onClick(0,getTakePhoto());
    }

    public void onClickCamera(View v) {
        customHelper.onClick(1,getTakePhoto());
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    public void takeSuccess(TResult result) {
        // The library's own handling runs first, and then the selected images are forwarded.
        super.takeSuccess(result);
        showImg(result.getImages());
    }

    private void showImg(ArrayList<TImage> list) {
        Intent intent = new Intent(this,AlbumResultActivity.class);
        // The key "images" must match what AlbumResultActivity reads with getSerializableExtra,
        // and the ArrayList is put in as a Serializable.
        intent.putExtra("images",list);
        startActivity(intent);
    }

    //获取存储的语言
    @Override
    protected void attachBaseContext(Context newBase) {
        // The application context is used to read the STR_LANGUAGE setting, because this runs
        // before the activity's own context is attached.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, SettingSharedPreference.getInstance(MyApplication.getContext()).
                getString("STR_LANGUAGE","")));
    }
}
