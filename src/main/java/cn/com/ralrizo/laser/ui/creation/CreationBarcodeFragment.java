/*
 * A creation tab that turns typed text into a 1024x1024 black-on-white QR image. The image is
 * rebuilt after every text change, and clearing the text empties it. Each time the tab is shown
 * again, it hands its QR image view to setUpView.
 */
package cn.com.ralrizo.laser.ui.creation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.utils.QRCodeUtil;

public class CreationBarcodeFragment extends CreationBaseFragment {
    private static final String TAG = CreationBarcodeFragment.class.getSimpleName();
    private EditText mEtContent;
    private ImageView mIvQrcode;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_creation_barcode, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
        initViews(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Only the QR image is passed on, not the whole page, so the input field is left out.
            setUpView(mIvQrcode);
        }
    }

    private void initViews(View view) {
        mEtContent = view.findViewById(R.id.et_content);
        mIvQrcode = view.findViewById(R.id.iv_qrcode);
        // Highlights this tab's own button in the tab bar.
        view.findViewById(R.id.btn_barcode).setSelected(true);
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke regenerates the whole code from the
                // full text.
                generateQrcodeAndDisplay();

            }
        });
    }

    private void generateQrcodeAndDisplay() {
        String content = mEtContent.getText().toString();
        // When the field is emptied, a toast is shown and the previous QR image is cleared.
        if (content.length() <= 0) {
            Toast.makeText(getContext(),getString(R.string.input_nothing), Toast.LENGTH_SHORT).show();
            mIvQrcode.setImageDrawable(null);
            return;
        }
        // Encodes the full text as UTF-8 with error-correction level "H".
        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(content, 1024, 1024, "UTF-8", "H", "1", Color.BLACK, Color.WHITE,
                null, 0.2F, null);
        mIvQrcode.setImageBitmap(bitmap);
        Log.i(TAG, "generate qrcode done!");
    }

    private void init() {

    }
}
