package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.alteren.osmobile.R;

/**
 * Raised rectangular button: a ButtonFlat filled with the app bar colour and white text.
 */
public class ButtonRectangleMaterialDesign extends ButtonFlat {

    public ButtonRectangleMaterialDesign(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_bar_color));
        getTextView().setTextColor(ContextCompat.getColor(context, R.color.white));
    }
}
