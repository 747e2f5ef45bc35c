package com.alteren.osmobile.ui.components;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts digits only; the masked fields add their own punctuation.
 */
public class KeylistenerNumber extends NumberKeyListener {

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    @Override
    protected char[] getAcceptedChars() {
        return DIGITS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
