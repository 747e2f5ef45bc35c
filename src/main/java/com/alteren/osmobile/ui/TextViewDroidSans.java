package com.alteren.osmobile.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the regular DroidSans font; TextViewTopoPrime is its bold sibling.
 */
public class TextViewDroidSans extends TextView {

    private static final String FONT_PATH = "fonts/DroidSans.ttf";

    public TextViewDroidSans(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_PATH));
        }
    }
}
