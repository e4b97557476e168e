/*
 * Text-editing screen: a MyRelativeLayout canvas holds text items and, when the host
 * CreationMainActivity supplies a picture path, shows that picture behind them. The font dialog
 * lists the bundled fonts found in the assets "fonts" folder, followed by font files the user has
 * added. The added paths are saved as JSON in shared preferences under "STR_FONT_ADDED_LIST", and
 * both the list and the saved copy are updated whenever a font is added or deleted. Tapping a font
 * applies it and closes the dialog. Long-pressing a font opens a delete menu, and the add button
 * starts the system file picker, whose result comes back through onActivityResult. mData,
 * mAddedFontList and mFontAdapter are created the first time the font dialog is built.
 */
package cn.com.ralrizo.laser.ui.creation;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class CreationTextFragment extends CreationBaseFragment implements MyRelativeLayout.TextEventCallBack {

    private static final String TAG = "CreationTextFragment";
    private MyRelativeLayout rela;
    private RecyclerAdapterFonts mFontAdapter;
    /**
     * Font entries shown by the adapter, with bundled asset fonts first and then user-added file
     * paths; an index here is the same as an adapter position.
     */
    private List<String> mData;
    private androidx.appcompat.app.AlertDialog mEraseDialog;
    private TextView mTvTip;

    /**
     * Position in mData of the most recently long-pressed font, read later by the delete menu's
     * click handler.
     */
    private int longClickIndex;
    private AlertDialog mDialog;
    /**
     * Holds only user-added font paths, and whether a path is in this list decides whether it can
     * be deleted.
     */
    private AddedFontList mAddedFontList;
    private AlertDialog mDialogChangeFont;
    public static final int REQUEST_CHOOSEFILE = 1000;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_creation_text, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rela = view.findViewById(R.id.id_rela);
        view.findViewById(R.id.btn_text).setSelected(true);

        // The host must be a CreationMainActivity or this cast fails; the background picture is
        // loaded and shown only when a path was supplied.
        String filePath = ((CreationMainActivity) getActivity()).mPicPathInput;
        if (filePath != null){
            rela.getImageView().setVisibility(View.VISIBLE);
            Bitmap bitmap = BmpUtils.loadBitmap(filePath);
            rela.getImageView().setImageBitmap(bitmap);
        }

        mTvTip = view.findViewById(R.id.tv_tips);

        rela.setTextEventCallBack(this);
        // Default typeface, used until the user picks a font from the dialog.
        rela.setTypeface(FontInfo.getTypeface(getActivity(),"fonts/Lato-Regular.ttf"));

        view.findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontChangeDialog(view);
            }
        });

        view.findViewById(R.id.btn_eraser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEraseDialog(true);
            }
        });
    }

    private void showEraseDialog(boolean show) {
        if (mEraseDialog == null){
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.clear_all));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                rela.removeAllThings();
                mEraseDialog.dismiss();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                mEraseDialog.dismiss();
            });
            mEraseDialog = builder.create();
        }
        if (show){
            mEraseDialog.show();
        }else {
            mEraseDialog.dismiss();
        }

    }

    private void showFontChangeDialog(View v) {
        // The dialog and its data are built once; the add button exists only inside this dialog,
        // so mAddedFontList and mFontAdapter are already set before any file-picker result can
        // arrive.
        if (mDialogChangeFont == null){
            LayoutInflater localLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View addFontView = localLayoutInflater.inflate(R.layout.font_album, null);
            ImageButton addFontBtn = addFontView.findViewById(R.id.btn_add_font);
            addFontBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQUEST_CHOOSEFILE);
                }
            });

            final RecyclerView recyclerView = addFontView.findViewById(R.id.recyclerview_font);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            //设置RecyclerView 布局管理器为 网格布局
            recyclerView.setLayoutManager(gridLayoutManager);

            mData = AssetUtils.assetList("fonts", getContext());
            mFontAdapter = new RecyclerAdapterFonts(getContext(), mData);
            mFontAdapter.setOnItemClickListener(mFontChangeOnItemClickListener);
            recyclerView.setAdapter(mFontAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(addFontView);
            builder.setCancelable(true);

            //get added list from sp
            String addedListJson = SettingSharedPreference.getInstance(getActivity()).getString("STR_FONT_ADDED_LIST", new Gson().toJson(new AddedFontList()));
            mAddedFontList = new Gson().fromJson(addedListJson, AddedFontList.class);

            // Added paths go after the bundled fonts, so bundled fonts keep the lowest positions.
            mData.addAll(mAddedFontList.getList());


            mDialogChangeFont = builder.create();
        }
        //Show the dialog while it is not focusable.
        mDialogChangeFont.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialogChangeFont.show();
        //Clear flag.
        mDialogChangeFont.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    RecyclerAdapterFonts.OnItemClickListener mFontChangeOnItemClickListener = new RecyclerAdapterFonts.OnItemClickListener(){
        @Override
        public void onItemClick(int pos,View v){

            Log.i(TAG, "click position = " + pos);
            rela.setTypeface(FontInfo.getTypeface(getActivity(),mData.get(pos)));
            mFontAdapter.setSelectedPosition(pos);
            mFontAdapter.notifyDataSetChanged();
            mDialogChangeFont.dismiss();
        }

        @Override
        public void onItemLongClick(int position, View v) {
            Log.i(TAG, "onItemLongClick position = " + position);
            longClickIndex = position;
            showDialog(true);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "=======activity的onActivityResult======requestCode="+requestCode+"   resultCode"+resultCode);
        // Only a successful result from this fragment's own file-picker request is handled;
        // anything else is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOOSEFILE) {
            Uri returnUri = data.getData();
            String fontPath = FileChooseUtil.getInstance(getContext()).getChooseFileResultPath(returnUri);
            Log.d(TAG, "选择文件返回："+fontPath);

            // For a path ending in "Roboto.ttf" the suffix is ".ttf" and is accepted; a path with
            // no dot gives "" and is rejected; the check is case-sensitive, so ".TTF" is rejected
            // too.
            int dotIndex = fontPath.lastIndexOf(".");
            String suffix = dotIndex >= 0 ? fontPath.substring(dotIndex) : "";
            if (suffix.equals(".otf") || suffix.equals(".ttf")){
                Log.i(TAG, "is font file");
                // Re-adding a path that is already stored does nothing, so an added path appears
                // only once in mData and in the saved list.
                if (!mAddedFontList.getList().contains(fontPath)){
                    Log.i(TAG, "not add this file yet");
                    mData.add(fontPath);
                    mAddedFontList.add(fontPath);

                    mFontAdapter.notifyDataSetChanged();

                    //save added list to sp
                    SharedPreferences.Editor editor = SettingSharedPreference.getInstance(getActivity()).edit();
                    editor.putString("STR_FONT_ADDED_LIST", new Gson().toJson(mAddedFontList));
                    // commit writes synchronously, so the saved list is up to date before this
                    // method returns.
                    editor.commit();

                }else {
                    Log.i(TAG, "this file had been added");
                }

            }else {
                Log.i(TAG, "is not font file");
            }
        }

    }

    @Override
    public void addText(String text) {
        // Shows the tip while the canvas holds no items and hides it once there is at least one.
        if (rela.size() == 0){
            mTvTip.setVisibility(View.VISIBLE);
        }else {
            mTvTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            setUpView(rela);
        }
    }

    private void showDialog(boolean show) {
        // Built once with a single item, so which == 0 is the delete choice.
        if (mDialog == null){
            final CharSequence[] items = {
                    getString(R.string.delete),
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0){
                        String fontPath = mData.get(longClickIndex);
                        // Bundled fonts are never in mAddedFontList and so cannot be deleted; a
                        // user-added path is removed from both lists, and the shrunken list is
                        // saved again.
                        if (mAddedFontList.getList().contains(fontPath)){
                            Log.i(TAG, "can deleted");
                            mData.remove(fontPath);
                            mAddedFontList.getList().remove(fontPath);
                            mFontAdapter.notifyDataSetChanged();
                            SettingSharedPreference.getInstance(getActivity()).edit().putString("STR_FONT_ADDED_LIST", new Gson().toJson(mAddedFontList)).commit();
                        }else {
                            Log.i(TAG, "can not deleted");
                        }


                    }
                    // The menu closes after any choice, whether or not anything was deleted.
                    showDialog(false);
                }
            });
            mDialog = builder.create();
        }
        if (show){
            mDialog.show();
        }else {
            mDialog.dismiss();
        }

    }
}
