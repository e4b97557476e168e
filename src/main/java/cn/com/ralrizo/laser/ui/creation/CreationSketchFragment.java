/*
 * Hosts a freehand drawing canvas (WkPaintView) with undo, redo, clear-all and pen-size controls.
 * initViews runs from onViewCreated: it finds the canvas, sets its starting width and registers
 * this fragment as the click listener for the undo, redo and eraser buttons. onClick sends undo
 * and redo straight to the canvas and opens one of two dialogs for the other cases. Both dialogs
 * are built the first time they are needed and then reused. When the fragment is shown again, the
 * canvas is passed back to setUpView.
 */
package cn.com.ralrizo.laser.ui.creation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.com.ralrizo.laser.R;

import com.melretro.wkpaintview.view.WkPaintView;

public class CreationSketchFragment extends CreationBaseFragment implements View.OnClickListener {

    private static final String TAG = "CreationMainActivity";

    private WkPaintView mPaintView;
    private CreationTabCb mCallback;

    /**
     * Each dialog is built lazily on first use and then kept, so a fragment instance creates at
     * most one of each.
     */
    private AlertDialog mPenSizeDialog;
    private AlertDialog mEraseDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_creation_sketch, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        mPaintView = view.findViewById(R.id.paintview);
        // Starting pen width, which also becomes the seek bar's first position when the pen-size
        // dialog is first built.
        mPaintView.setPenSize(10);

        setUpView(mPaintView);
        view.findViewById(R.id.btn_undo).setOnClickListener(this);
        view.findViewById(R.id.btn_redo).setOnClickListener(this);
        view.findViewById(R.id.btn_eraser).setOnClickListener(this);
        view.findViewById(R.id.btn_sketch).setSelected(true);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.btn_eraser:
                showEraseDialog(true);
                break;
            case R.id.btn_undo:
                mPaintView.undo();
                break;
            case R.id.btn_redo:
                mPaintView.redo();
                break;
            case R.id.btn_sketch:
                showDialog();
                break;

        }
    }

    /**
     * Builds the clear-all confirmation only once; show true displays it and false dismisses it,
     * and OK wipes the whole canvas before closing.
     */
    private void showEraseDialog(boolean show) {
        if (mEraseDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.clear_all));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                mPaintView.clearAll();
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

    private void showDialog(){

        if (mPenSizeDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            View seekBarLayout = View.inflate(this.getContext(),R.layout.layout_dialog_pensize, null);
            TextView tvPenSize = seekBarLayout.findViewById(R.id.tv_size_tips);
            SeekBar sb = seekBarLayout.findViewById(R.id.sb_pensize);
            // The int cast drops any fraction of the pen width, so a width of 10.6 starts the bar
            // at 10; this sync happens only when the dialog is first built, and later openings
            // leave the bar where the user left it.
            sb.setProgress((int) mPaintView.getPenSize());
            updatePenSizeView(tvPenSize, (int) mPaintView.getPenSize());

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    Log.i(TAG, "seekbar pensize progress = " + progress);
                    mPaintView.setPenSize(progress);
                    String tip = getString(R.string.sketch_pensize_tip, String.valueOf(progress));
                    tvPenSize.setText(tip);
                }
            });

            builder.setView(seekBarLayout);
            builder.setCancelable(true);
            mPenSizeDialog = builder.create();
        }
        mPenSizeDialog.show();
    }

    private void updatePenSizeView(TextView tvPenSize, int progress) {
        String tip = getString(R.string.sketch_pensize_tip, String.valueOf(progress));
        tvPenSize.setText(tip);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            setUpView(mPaintView);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallback = (CreationTabCb) context;
    }
}
