/*
 * A TextView that replaces its typeface with a bold font from the app's assets; all three
 * constructors run the same font setup once the superclass is built.
 */
package com.alteren.osmobile.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTopoPrime extends TextView {

	private static final String FONT_PATH = "fonts/DroidSans-Bold.ttf";

	public TextViewTopoPrime(Context context) {
		super(context);
		configureFont();
	}

	public TextViewTopoPrime(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureFont();
	}

	public TextViewTopoPrime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configureFont();
	}

	private void configureFont() {
		// The layout editor preview, where isInEditMode is true, skips the asset load. Each
		// instance creates its own Typeface.
		if (!isInEditMode()) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
					FONT_PATH);
			setTypeface(tf);
		}

	}
}
