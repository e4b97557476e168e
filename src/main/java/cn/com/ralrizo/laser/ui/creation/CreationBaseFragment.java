package cn.com.ralrizo.laser.ui.creation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.com.ralrizo.laser.R;

/**
 * Base of the creation tabs. Its tab buttons switch the host's tab, and each tab reports the view
 * that the host captures on export.
 */
public class CreationBaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may replace the listener of its own tab button after this call.
        view.findViewById(R.id.btn_sketch).setOnClickListener(this);
        view.findViewById(R.id.btn_text).setOnClickListener(this);
        view.findViewById(R.id.btn_barcode).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CreationTabCb host = (CreationTabCb) getActivity();
        switch (view.getId()) {
            case R.id.btn_sketch:
                host.sketchMode();
                break;
            case R.id.btn_text:
                host.textMode();
                break;
            case R.id.btn_barcode:
                host.barcodeMode();
                break;
            default:
                break;
        }
    }

    protected void setUpView(View displayView) {
        ((CreationTabCb) getActivity()).setUpView(displayView);
    }
}
