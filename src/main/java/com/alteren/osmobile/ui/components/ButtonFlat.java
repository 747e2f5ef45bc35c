/*
 * Builds a flat button in code: the text from the layout's android:text goes into a centred,
 * all-caps TextView child, and the theme's selectable-item background gives touch feedback.
 * Subclasses style the label through getTextView, and setEnabled keeps the label's state in step
 * with the button.
 */
package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Flat button: the android:text of the layout centred on a touch-feedback background.
 */
public class ButtonFlat extends RelativeLayout {

    private final TextView textView;

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is requested, so it sits at index 0; it is read before recycle and is
        // null when the layout sets no text.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = attributes.getText(0);
        attributes.recycle();

        textView = new TextView(context);
        textView.setText(text);
        textView.setAllCaps(true);
        textView.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(textView, params);

        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        // A zero id means the theme gave no resource for this attribute, so the default background
        // is kept.
        if (background.resourceId != 0) {
            setBackgroundResource(background.resourceId);
        }
        setClickable(true);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * The platform touch feedback has a fixed speed, so the value is not used.
     */
    public void setRippleSpeed(float rippleSpeed) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }
}
