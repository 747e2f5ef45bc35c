package com.alteren.osmobile.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Masks typed digits: each '#' of the mask takes the next digit and every other mask character is
 * inserted as it is. For example "(##)#####-####" turns "11987654321" into "(11)98765-4321".
 */
public class MaskUtil {

    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text set below calls this watcher again.
                if (isUpdating) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                String masked = applyMask(mask, digits);
                isUpdating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                isUpdating = false;
            }
        };
    }

    /**
     * Stops at the last digit, so a partial number shows no trailing mask characters.
     */
    private static String applyMask(String mask, String digits) {
        StringBuilder result = new StringBuilder();
        int digitIndex = 0;
        for (int i = 0; i < mask.length() && digitIndex < digits.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == '#') {
                result.append(digits.charAt(digitIndex++));
            } else {
                result.append(maskChar);
            }
        }
        return result.toString();
    }
}
