/*
 * Keeps numeric text fields to decimal form with at most two fractional digits and, for a pair of
 * fields, holds them at a fixed ratio. The paired watchEditView attaches a watcher to each field:
 * every change is first normalised by onTextChangeProcess. When the focused field holds non-empty
 * text, afterTextChangeProcess rewrites the other field scaled by the original size ratio. The
 * single-field overload applies only the normalisation.
 */
package cn.com.ralrizo.laser.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextDoubleNumWatchUtil {
    private static final String TAG = "EditTextDoubleNumWatchUtil";
    /**
     * For edit02 the ratio arguments are swapped. With an original size of 200x100, typing 50 in
     * edit01 sets edit02 to 100*50/200 = 25.0, and typing 30 in edit02 sets edit01 to 200*30/100 =
     * 60.0.
     */
    public static void watchEditView(final EditText edit01, final EditText edit02, double oriWidth, double oriHeight) {
        edit01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextChangeProcess(edit01, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 只处理有焦点的输入框，避免两个互相联动的EditText反复触发
                if (edit01.isFocused() && !s.toString().equals("")) {
                    afterTextChangeProcess(edit01, edit02, oriWidth, oriHeight);
                }
            }
        });
        edit02.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextChangeProcess(edit02, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edit02.isFocused() && !s.toString().equals("")) {
                    afterTextChangeProcess(edit02, edit01, oriHeight, oriWidth);
                }
            }
        });
    }

    private static void afterTextChangeProcess(final EditText edit01,
                                               final EditText edit02,
                                               double oriWidth,
                                               double oriHeight) {
        // Commas become dots before parsing, so "1,5" parses as 1.5. Text that Double.parseDouble
        // cannot read throws NumberFormatException, which nothing here catches.
        double width = Double.parseDouble(trimPoint(edit01.getText().toString()));
        if (width == 0) {
            edit02.setText("0");
        } else {
            // setText re-runs the other field's watcher, whose onTextChanged trims the result. For
            // example, 100*1/3 = 33.333333333333336 is cut to "33.33". Because that field is not
            // focused, its afterTextChanged does not write back.
            edit02.setText(String.valueOf(oriHeight * width / oriWidth));
        }
    }

    /**
     * Only commas are changed; every other character passes through.
     */
    public static String trimPoint(String original) {
        // 将小数中的逗号转换为点，便于解析

        if(original.contains(",")) {
            original=original.replace(",", ".");
        }
        return original;
    }
    private static void onTextChangeProcess(final EditText edit01, CharSequence s) {
        // 小数点后最多保留两位
        if (s.toString().contains(".")) {
            // Counts the digits after the first dot; "3.14159" has length 7 with the dot at 1,
            // giving 5, which is more than 2, so the text becomes "3.14". setText then re-enters
            // this watcher with the shorter text.
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString()
                        .subSequence(0,
                                s.toString().indexOf(".") + 3);
                edit01.setText(s);
                edit01.setSelection(s.length());
            }
        }
        // 如果首位是.则自动补充为0
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            edit01.setText(s);
            edit01.setSelection(2);
        }
        // 如果首位为0，则后面的必须是"."
        if (s.toString().startsWith("0")
                && s.toString().trim().length() > 1) {
            // A leading zero followed by anything but a dot is cut back to the zero, so "05"
            // becomes "0"; the return skips the remaining checks.
            if (!s.toString().substring(1, 2).equals(".")) {
                edit01.setText(s.subSequence(0, 1));
                edit01.setSelection(1);
                return;
            }
        }
        // 不允许连续输入两个.
        if (s.toString().trim().length() > 2) {
            String startStr = s.toString().trim();
            int start_index = startStr.indexOf(".");// 获取.第一次出现的角标
            int last_index = startStr.lastIndexOf(".");// 获取.最后一次出现的角标
            // .最后一次出现的角标 - .第一次出现的角标为1，则说明连续输入了两个.
            if (last_index - start_index == 1) {
                edit01.setText(s.subSequence(0, last_index));
                edit01.setSelection(last_index);
            }
        }
    }

    /**
     * Attaches only the format rules, with no paired field.
     */
    public static void watchEditView(final EditText edit01) {
        edit01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextChangeProcess(edit01, s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
