/*
 * Shows the pictures bundled under assets/material in a three-column grid. A tap decodes the
 * picture, stamps MATERIAL_DENSITY on it, writes it as a BMP to PicModeFragment.INPUT_PATH and
 * opens AlbumResultActivity to edit that file. onCreate reads the asset paths once into mPictures.
 * The adapter uses that list for its item count, for binding thumbnails and for the path of a
 * tapped cell. loadPicture serves both the thumbnails and choose, so every bind decodes the whole
 * picture again.
 */
package cn.com.ralrizo.laser.ui.material;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.ui.album.AlbumResultActivity;
import cn.com.ralrizo.laser.ui.album.PicModeFragment;
import cn.com.ralrizo.laser.utils.AssetUtils;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.view.BaseActivity;

/**
 * The library of bundled pictures (assets/material/) in a grid. A tapped picture becomes the work
 * BMP (PicModeFragment.INPUT_PATH) and is edited on AlbumResultActivity, as a picked photo is.
 */
public class MaterialMainActivity extends BaseActivity {
    public static final String MATERIAL_DIR = "material";
    // the DPI stamped on a written picture, as for a picture that names none
    private static final int MATERIAL_DENSITY = 96;

    private List<String> mPictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_main);
        setCustomActionBar();
        // mPictures is filled before the adapter is attached, so getItemCount never runs on a null
        // list.
        mPictures = AssetUtils.assetList(MATERIAL_DIR, this);
        RecyclerView recyclerView = findViewById(R.id.recyclerview_material);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new PictureAdapter());
    }

    private void setCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        View menuView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_creation, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(menuView, layoutParams);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView tvTitle = menuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.lbl_material);
        menuView.findViewById(R.id.btn_backward).setOnClickListener(v -> onBackPressed());
        // The picture is chosen by tapping a cell, so the okay button has no use here. INVISIBLE
        // rather than GONE keeps its space in the bar.
        menuView.findViewById(R.id.btn_okay).setVisibility(View.INVISIBLE);
    }

    /**
     * Decodes the asset at full size. Returns null when the asset cannot be opened or when
     * BitmapFactory cannot decode it.
     */
    private Bitmap loadPicture(String assetPath) {
        try (InputStream in = getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A picture that fails to load is ignored without any message, and the screen stays as it is.
     */
    private void choose(String assetPath) {
        Bitmap bitmap = loadPicture(assetPath);
        if (bitmap == null) {
            return;
        }
        // The density must be set before saveBmp, since it is the DPI the written BMP should
        // carry.
        bitmap.setDensity(MATERIAL_DENSITY);
        BmpUtils.saveBmp(bitmap, PicModeFragment.INPUT_PATH);
        // no images: AlbumResultActivity edits INPUT_PATH
        startActivity(new Intent(this, AlbumResultActivity.class));
    }

    private class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.iv_material);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.material_recycle_item_picture, parent, false);
            Holder holder = new Holder(view);
            view.setOnClickListener(v -> {
                // The listener is bound once per holder, so it reads the position only when the
                // tap happens. NO_POSITION, which occurs during a layout change, is skipped rather
                // than used as an index.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    choose(mPictures.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // When loadPicture gives null, the image is cleared, so a recycled holder does not
            // keep showing its previous picture.
            holder.image.setImageBitmap(loadPicture(mPictures.get(position)));
        }

        @Override
        public int getItemCount() {
            return mPictures.size();
        }
    }
}
