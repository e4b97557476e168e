/*
 * A title-less dialog with four buttons, each calling its own listener method. The dialog keeps no
 * result of its own.
 */
package cn.com.ralrizo.laser.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import cn.com.ralrizo.laser.R;

/**
 * Offers the engraving resolutions 127, 254, 508 and 1016 DPI; a choice calls its listener method.
 * The listener dismisses the dialog.
 */
public class ChooseResolveDialog extends Dialog {
    /**
     * Must not be null, because every click handler calls it without a check.
     */
    private final DialogClickListener listener;

    public ChooseResolveDialog(Context context, DialogClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_choose_resolve);
        findViewById(R.id.btn_resolve_127).setOnClickListener(v -> listener.on127Click());
        findViewById(R.id.btn_resolve_254).setOnClickListener(v -> listener.on254Click());
        findViewById(R.id.btn_resolve_508).setOnClickListener(v -> listener.on508Click());
        findViewById(R.id.btn_resolve_1016).setOnClickListener(v -> listener.on1016Click());
    }

    public interface DialogClickListener {
        void on127Click();

        void on254Click();

        void on508Click();

        void on1016Click();
    }
}
