package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.Utils;

/**
 * Reads several codes in a row. Each confirmed code reopens the scanner, and the floating button
 * finishes the step with every code gathered.
 */
public final class BarCodeAutoSkipActivity extends BarCodeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRead(String result) {
		super.onRead(result);
		startConnection();
	}

	/**
	 * Stores the read code and clears the field without finishing the step, so further codes can be read.
	 */
	@Override
	protected void onClickedOk() {
		final String barCode = editTextViewCodigoBarras.getText().toString();
		editTextViewCodigoBarras.setText(null);
		Utils.hideKeyboard(editTextViewCodigoBarras);
		textViewCodeBar.setText(barCode);
		readBuffer.put(barCode, barCode);
	}

	@Override
	protected boolean isShowButtonFinalizar() {
		return true;
	}
}
