/*
 * Lets the user style the layout `rela`, optionally over a picture passed in the
 * "PIC_EDIT_PIC_PATH" argument, and export it as a bitmap. The font dialog is built lazily the
 * first time it opens. It lists bundled asset fonts followed by user-added .ttf/.otf files, which
 * are stored as Gson JSON in preferences under "STR_FONT_ADDED_LIST". Adding a font
 * (onActivityResult) and deleting one (showDialog) both update `mData`, `mAddedFontList` and the
 * stored JSON together, so they stay in step. "Next" renders `rela` at most 800 px wide, saves it
 * to PicModeFragment.INPUT_PATH and navigates to the result screen with that path.
 */
package cn.com.ralrizo.laser.ui.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.data.AddedFontList;
import cn.com.ralrizo.laser.data.FontInfo;
import cn.com.ralrizo.laser.model.RecyclerAdapterFonts;
import cn.com.ralrizo.laser.utils.AssetUtils;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.FileChooseUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.MyRelativeLayout;

import com.google.gson.Gson;

import java.util.List;

/**
 * 添加文本内容页
 */
public class PicTextFragment extends Fragment {
    private static final String TAG = PicTextFragment.class.getSimpleName();
    /**
     * Density stamped on the exported bitmap: 96 unless the input picture is a JPG, in which case
     * its own resolution is used.
     */
    private int mDensity = 96;

    /**
     * Request code for the font file picker, matched in onActivityResult.
     */
    public static final int REQUEST_CHOOSEFILE= 1000;

    private MyRelativeLayout rela;
    public String mPicPathInput;
    private AlertDialog mDialog;
    private AlertDialog mDialogChangeFont;
    private RecyclerAdapterFonts mFontAdapter;
    /**
     * Fonts shown in the grid, with asset entries first and user-added paths after; item positions
     * index into this list.
     */
    private List<String> mData;
    /**
     * Position of the last long-pressed font, read by the delete dialog when its item is tapped.
     */
    private int longClickIndex;
    /**
     * In-memory copy of the persisted user-added font paths; it is created only when the font
     * dialog is first built.
     */
    private AddedFontList mAddedFontList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pic_text, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        initViews(view);
    }

    private void initViews(View view) {
        rela = view.findViewById(R.id.id_rela);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPicPathInput = bundle.getString("PIC_EDIT_PIC_PATH");
            Log.i(TAG, "mPicPathInput = " + mPicPathInput);
            if (mPicPathInput != null) {
                rela.getImageView().setVisibility(View.VISIBLE);
                // The picture view stays in its layout-defined visibility unless an input path is
                // given.
                rela.getImageView().setImageBitmap(BmpUtils.loadBitmap(mPicPathInput));
                if (BmpUtils.isJpgFile(mPicPathInput)) {
                    mDensity = (int) BmpUtils.getPicResolution(mPicPathInput);
                }
            }

        }
        // Every page starts with the bundled Lato font until the user picks another.
        rela.setTypeface(FontInfo.getTypeface(getActivity(), "fonts/Lato-Regular.ttf"));
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavHostFragment.findNavController(PicTextFragment.this)
                        .navigateUp();
            }
        });

        view.findViewById(R.id.btn_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontChangeDialog(v);
            }
        });

        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "width = "+rela.getWidth());
                Log.i(TAG, "height = "+rela.getHeight());
                int width = rela.getWidth();
                int height = rela.getHeight();

                // Caps the width at 800 and keeps the aspect ratio, e.g. 1200x900 gives factor 1.5
                // and 800x600; the height is truncated to an int.
                if (width > 800) {
                    float factor = (float)width / 800;
                    height = (int) (height / factor);
                    width = 800;
                }
                Bitmap bmp = BmpUtils.createViewBitmap(rela, width, height);

                // Set before saving so the stored file carries the input's resolution (or 96).
                bmp.setDensity(mDensity);
                BmpUtils.saveBmp(bmp, PicModeFragment.INPUT_PATH);
                Log.e(TAG, "获取到图片的路径：" + PicModeFragment.INPUT_PATH);
                Bundle bundle = new Bundle();
                // The result screen reads the same argument key this fragment reads, so it loads
                // the file just written.
                bundle.putString("PIC_EDIT_PIC_PATH", PicModeFragment.INPUT_PATH);
                NavHostFragment.findNavController(PicTextFragment.this)
                        .navigate(R.id.action_PicTextFragment_to_PicEditResultFragment, bundle);
            }
        });
    }

    private void init() {

    }

    private void showFontChangeDialog(View v) {
        // The inflated view, the adapter, the font list and the stored list are created once;
        // later calls only reshow the same dialog.
        if (mDialogChangeFont == null) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.font_album, null);

            ImageButton btnAddFont = view.findViewById(R.id.btn_add_font);
            btnAddFont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");//设置类型.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_CHOOSEFILE);
                }
            });

            RecyclerView recyclerView = view.findViewById(R.id.recyclerview_font);
            // Two fonts per row.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

            mData = AssetUtils.assetList("fonts", getContext());
            mFontAdapter = new RecyclerAdapterFonts(getContext(), mData);
            mFontAdapter.setOnItemClickListener(mFontChangeOnItemClickListener);
            recyclerView.setAdapter(mFontAdapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setCancelable(true);
            // With nothing stored yet, the default is an empty AddedFontList serialised, so the
            // parse below still yields a list.
            String json = SettingSharedPreference.getInstance(getActivity()).getString("STR_FONT_ADDED_LIST", new Gson().toJson(new AddedFontList()));
            mAddedFontList = new Gson().fromJson(json, AddedFontList.class);


            // User fonts are appended after the assets, so the grid shows bundled fonts first.
            mData.addAll(mAddedFontList.getList());

            mDialogChangeFont = builder.create();
        }

        // 先以不可获取焦点的方式显示，显示后再清除该标志
        mDialogChangeFont.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialogChangeFont.show();
        mDialogChangeFont.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    RecyclerAdapterFonts.OnItemClickListener mFontChangeOnItemClickListener = new RecyclerAdapterFonts
            .OnItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            // `position` indexes `mData`, so this entry may be an asset name or a chosen file
            // path.
            rela.setTypeface(FontInfo.getTypeface(getActivity(), mData.get(position)));
            // Marks the chosen cell, then refreshes the grid so it shows the selection before the
            // dialog closes.
            mFontAdapter.setSelectedPosition(position);
            mFontAdapter.notifyDataSetChanged();
            mDialogChangeFont.dismiss();
        }

        @Override
        public void onItemLongClick(int position, View v) {
            // Only records the index; the delete choice itself is handled in showDialog.
            longClickIndex = position;
            showDialog(true);
        }

    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "=======activity的onActivityResult======requestCode="+requestCode + "   resultCode"+resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSEFILE:
                    Uri uri = data.getData();
                    String path = FileChooseUtil.getInstance(getContext()).getChooseFileResultPath(uri);
                    Log.d(TAG, "选择文件返回："+path);

                    // The extension check is exact and case-sensitive: "/x/a.ttf" yields ".ttf"
                    // and passes, "A.TTF" fails, and a path with no dot yields "" and is treated
                    // as not a font.
                    int dotIndex = path.lastIndexOf(".");
                    String extensionStr = dotIndex >= 0 ? path.substring(dotIndex) : "";
                    if (extensionStr.equals(".otf") || extensionStr.equals(".ttf")) {
                        Log.i(TAG, "is font file");
                        // Duplicates are matched by the exact path string, so the same file is
                        // never listed twice.
                        if (!mAddedFontList.getList().contains(path)) {
                            Log.i(TAG, "not add this file yet");
                            mData.add(path);
                            // The path goes into both lists so the grid and the stored JSON agree.
                            mAddedFontList.add(path);
                            mFontAdapter.notifyDataSetChanged();

                            //存入SharedPreferences
                            SharedPreferences.Editor editor = SettingSharedPreference.getInstance(getActivity()).edit();
                            editor.putString("STR_FONT_ADDED_LIST", new Gson().toJson
                                    (mAddedFontList));
                            // commit() writes synchronously, so the list is stored before this
                            // callback returns.
                            editor.commit();
                        } else {
                            Log.i(TAG, "this file had been added");
                        }
                    } else {
                        Log.i(TAG, "is not font file");
                    }
                    break;
            }
        }
    }

    private void showDialog(boolean isShow) {
        // The dialog is built once and then shown or dismissed through the flag.
        if (mDialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setTitle("");
            // A single item, so `pos` 0 is the only choice.
            CharSequence[] items = {getString(R.string.delete)};
            alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    if (pos == 0) {
                        // Looks up the font by the index saved on long press.
                        String selectName = mData.get(longClickIndex);
                        // Only user-added paths can be removed; bundled asset fonts stay because
                        // they are never in `mAddedFontList`.
                        if (mAddedFontList.getList().contains(selectName)) {
                            Log.i(TAG, "can deleted");
                            // remove(Object) drops the first equal entry; duplicates are not
                            // expected, because adding skips paths already stored.
                            mData.remove(selectName);
                            mAddedFontList.getList().remove(selectName);
                            mFontAdapter.notifyDataSetChanged();
                            SettingSharedPreference.getInstance(getActivity()).edit().putString("STR_FONT_ADDED_LIST", new Gson().toJson(mAddedFontList)).commit();
                        } else {
                            Log.i(TAG, "can not deleted");
                        }
                    }
                    // The dialog closes after a tap, whether or not anything was deleted.
                    showDialog(false);
                }
            });
            mDialog = alertBuilder.create();
        }
        if (isShow) {
            mDialog.show();
        } else {
            mDialog.dismiss();
        }
    }
}
