/*
 * Plain bar-code step screen that keeps all of BarCodeActivity's behaviour.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

public final class BarCodeSimpleActivity extends BarCodeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
