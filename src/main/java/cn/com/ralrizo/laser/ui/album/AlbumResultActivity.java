/*
 * Shows the picture picked on the previous screen and shares its file path with
 * PicEditResultFragment through the getPicPath and setPicPath callback pair. onCreate builds the
 * action bar, reads the "images" extra and then calls showImg, which always stores one path. That
 * path is the first image's original path if it is a BMP, otherwise that image's compressed path,
 * or a fixed file on external storage when the list is missing or empty. The fragment reads and
 * replaces the path through the callback, so mPicPath is the state the two share.
 */
package cn.com.ralrizo.laser.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.view.BaseActivity;

import java.util.ArrayList;

import org.devio.takephoto.model.TImage;

public class AlbumResultActivity extends BaseActivity implements PicEditResultFragment.PicEditResultCallback{

    private static final String TAG = "AlbumResultActivity";
    ArrayList<TImage> images;
    /**
     * Every branch of showImg overwrites this during onCreate, so the fragment sees the initial
     * text only if it asks before that.
     */
    private String mPicPath = "default msg from activity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_result);
        //初始化上方标题栏
        setCustomActionBar();
        // The cast is unchecked; when the extra is absent this is null, and showImg handles that
        // case.
        images = (ArrayList<TImage>) getIntent().getSerializableExtra("images");
        //显示图片--默认显示第一张图
        showImg();
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View menuView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_output_file, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(menuView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView default_tv = actionBar.getCustomView().findViewById(R.id.tv_title);
        //Default Tv:
        default_tv.setText(R.string.mode_edit);

        View backButton = actionBar.getCustomView().findViewById(R.id.btn_backward);
        backButton.setOnClickListener(v -> onBackPressed());
        View homeButton = actionBar.getCustomView().findViewById(R.id.btn_home);
        homeButton.setOnClickListener(v -> {
            Intent intent = new Intent(AlbumResultActivity.this, NavMainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so NavMainActivity becomes
            // the only activity and Back from it does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }

    private void showImg() {
        // Only the first image is used, even when the list holds several.
        if (images!=null&&images.size()>0){
            //照片资源的路径
            String  filepath = images.get(0).getOriginalPath();
            // BMP originals are kept as they are; for any other format, such as a JPEG, the
            // library's compressed copy is used.
            if (BmpUtils.isBmpFile(filepath)) setPicPath(filepath);
            else setPicPath(images.get(0).getCompressPath());
        }else {
            // Used when no images came with the intent, for example when the activity was started
            // without the extra.
            setPicPath(Environment.getExternalStorageDirectory()+"/laser/gray_input.bmp");
        }
    }

    /**
     * Part of PicEditResultCallback; it gives the fragment whatever path was last stored.
     */
    @Override
    public String getPicPath() {
        return mPicPath;
    }

    /**
     * Lets the fragment replace the shared path, for example after it has edited the picture.
     */
    @Override
    public void setPicPath(String picPath) {
        mPicPath = picPath;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow turned on in setCustomActionBar, so it acts the same
        // as the custom back button.
        if (item.getItemId()==android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
