/*
 * Screen for a bar-code step. The code gets into the edit field in one of two ways: typed in, or
 * returned by an external scanner app that startConnection launches, whose result onActivityResult
 * passes to onRead with a trailing newline. One text watcher fades and slides the OK button in
 * while the field has non-blank text, and out when it is blank. When the step's settings ask for
 * automatic confirmation or auto-skip, a second watcher confirms as soon as the text ends with a
 * newline. Confirming puts the field text into readBuffer under the step's variable, hands the
 * buffer to the step and runs it with this activity; subclasses may change onRead, onClickedOk and
 * isShowButtonFinalizar.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.Utils;
import com.alteren.osmobile.kernel.steps.BarCodeStep;
import com.alteren.osmobile.ui.components.ButtonRectangleMaterialDesign;
import com.alteren.osmobile.util.BarCodeAppUtil;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.util.HashMap;

public abstract class BarCodeActivity extends BaseStepActivity<BarCodeStep> {

	/**
	 * Request code that links the scanner app's result back to this screen; onActivityResult
	 * ignores results with any other code.
	 */
	private static final int BAR_CODE_REQUEST_CODE = 1009;

	private ImageView buttonBluetooth;
	private ImageView buttonCamera;
	private ButtonRectangleMaterialDesign buttonOk;
	protected BarCodeStep barCodeStep;
	/**
	 * Values handed to the step on finish. Here they are keyed by the step's variable; the
	 * auto-skip subclass keys each code by itself, so a repeated code is kept only once.
	 */
	protected HashMap<String, String> readBuffer = new HashMap<String, String>();
	protected EditText editTextViewCodigoBarras;
	protected TextView textViewCodeBar;
	/**
	 * True only while the OK button is shown, so later non-blank edits do not start the show
	 * animation again.
	 */
	private boolean effectButtonOkShowing;
	private View buttonFinalizar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.bar_code_complete);

			// Has to come before the settings lookups further down, which all read barCodeStep.
			barCodeStep = getBasicStep();

			// The floating button goes through clickButtonOkAction. Where isShowButtonFinalizar is
			// true, it finishes with the buffer as it stands and does not store the current field
			// text first.
			buttonFinalizar = findViewById(R.id.fab);
			buttonFinalizar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickButtonOkAction();
				}
			});

			buttonBluetooth = (ImageView) findViewById(R.id.button_conectar);
			buttonBluetooth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickedBluetooth();
				}
			});

			buttonCamera = (ImageView) findViewById(R.id.button_camera);
			buttonCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickedCamera();
				}
			});

			buttonOk = (ButtonRectangleMaterialDesign) findViewById(R.id.button_ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickedOk();
				}
			});

			textViewCodeBar = ((TextView) findViewById(R.id.textViewCodeBar));
			editTextViewCodigoBarras = (EditText) findViewById(R.id.edit_codigo_barras);

			editTextViewCodigoBarras.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					showOrHideEffectButton(buttonOk, s);
				}
			});


			// Comes after the show/hide watcher is added, so both watchers see every later change,
			// including text set by onRead.
			checkToEnableAutomaticConfirmation(editTextViewCodigoBarras);

			editTextViewCodigoBarras.requestFocus();

			// Starts with the OK button hidden. effectButtonOkShowing is still false, so the first
			// non-blank text shows it.
			hideEffect(buttonOk);

			((TextView) findViewById(R.id.addtionalInformation_main)).setText(Html.fromHtml(retrieveAdditionalInformationValue()));

			// This runs last so that the scanner app opens only after all views and listeners are
			// in place, and not again when the screen is recreated.
			if (savedInstanceState == null) {
				checkIsToOpenCamera();
			}
		} catch (Exception e) {
			// Any failure while building the screen is logged, and the user is sent to the main
			// menu rather than left on a half-built screen.
			FirebaseCrashlyticsUtils.saveException(e);
			goToMainMenu();
		}
	}

	protected boolean isShowButtonFinalizar() {
		return false;
	}

	private void clickButtonOkAction() {
		if (isShowButtonFinalizar()) {
			onFinishClick();
		} else {
			onClickedOk();
		}

	}

	private void checkIsToOpenCamera() {
		final BarCodeStep.Settings settings = barCodeStep.getSettings();
		if (settings.isOpenCameraAutomatically())
			onClickedCamera();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Runs on the UI thread because onRead changes views. Only a RESULT_OK for
		// BAR_CODE_REQUEST_CODE is used, so a cancelled scan leaves the field as it was.
		runOnUiThread(new Runnable() {
			public void run() {
				if (requestCode == BAR_CODE_REQUEST_CODE) {
					if (resultCode == RESULT_OK) {
						// The appended newline is what the automatic-confirmation watcher looks
						// for. For example, a scan of 7891234 is set as 7891234 followed by a
						// newline, and the watcher confirms at once.
						String result = data.getStringExtra("SCAN_RESULT").concat(addEnter());
						onRead(result);
					}
				}
			}
		});
	}

	@Override
	protected String getStepTitle() {

		final String title = TextUtil.putInterpolationString(barCodeStep.getTitle());

		// Falls back to the generic bar-code title string when the interpolated step title is
		// null.
		return title == null ? getString(R.string.barras_title) : title;
	}

	/**
	 * Setting the field text fires both watchers, so a scanned result shows the OK button and,
	 * with automatic confirmation on, also confirms the step.
	 */
	protected void onRead(String result) {
		editTextViewCodigoBarras.setText(result);
		Utils.hideKeyboard(editTextViewCodigoBarras);
		textViewCodeBar.setText(result);
	}

	/**
	 * Stores the raw field text, so a code that came from the scanner keeps its trailing newline.
	 */
	protected void onClickedOk() {
		readBuffer.put(barCodeStep.getVariable(), editTextViewCodigoBarras
				.getText().toString());
		onFinishClick();
	}

	private void onFinishClick() {
		// The step receives the whole buffer before it runs its current step with this activity.
		barCodeStep.setReadBuffer(readBuffer);
		barCodeStep.executeCurrentStep(this);
	}

	private void onClickedBluetooth() {
		// Opens the system Bluetooth settings so a scanner can be paired; no result is awaited.
		Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
		startActivity(intent);
	}

	private void onClickedCamera() {
		startConnection();
	}

	protected void startConnection() {
		try {
		// If launching the scanner fails, for example because no installed app handles this
		// action, the user is shown how to install one instead.
		Intent it = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(it, BAR_CODE_REQUEST_CODE);
		} catch (Exception e) {
			BarCodeAppUtil.showMessageInstallBarcodeApp(this);
		}
	}

	private void onClickedCancel() {
		showMainMenu();
	}

	/**
	 * Its result goes through Html.fromHtml in onCreate, so the variable's value may carry HTML
	 * markup; an empty string shows nothing.
	 */
	private String retrieveAdditionalInformationValue() {

		// Retrieves the field from the step.
		String additionalInformation = barCodeStep.getSettings().getAdditionalInformation();

		// If there is no field, return empty string.
		if (additionalInformation == null) return "";

		// Retrieves the value from the task instance, if it does not exist, returns null.
		final String additionalInformationValue = getTask().getVariableValue(additionalInformation);

		// If the value does not exists, returns empty value.
		if (additionalInformationValue == null) return "";

		// Return the value of the field.
		return additionalInformationValue;
	}

	private void showOrHideEffectButton(ButtonRectangleMaterialDesign buttonOkEffect, Editable s) {

		// Text made only of whitespace counts as empty, so typing spaces does not reveal the
		// button.
		final boolean isEmpty = s.toString().trim().isEmpty();

		if (!isEmpty) {
			if (!effectButtonOkShowing) {
				showEffect(buttonOkEffect);
				effectButtonOkShowing = true;
			}
		} else {
			// Hiding happens on every blank change, not only on the change from non-blank, and
			// resets the flag so the next non-blank text shows the button again.
			hideEffect(buttonOkEffect);
			effectButtonOkShowing = false;
		}
	}

	private void showEffect(final ButtonRectangleMaterialDesign buttonOkEffect) {
		// Fades in over 500 ms and slides back to its resting offset of 0 over 1000 ms.
		buttonOkEffect.animate().alpha(1f).setDuration(500).withStartAction(new Runnable() {
			@Override
			public void run() {
				buttonOkEffect.animate().setDuration(1000).translationY(0);
			}
		});
	}

	private void hideEffect(final ButtonRectangleMaterialDesign buttonOkEffect) {
		// Fades out over 500 ms while sliding down by its own height over 1000 ms.
		buttonOkEffect.animate().alpha(0f).setDuration(500).withStartAction(new Runnable() {
			@Override
			public void run() {
				buttonOkEffect.animate().translationY(buttonOkEffect.getHeight()).setDuration(1000);
			}
		});
	}

	private void checkToEnableAutomaticConfirmation(EditText editTxtCodigoBarras) {

		final BarCodeStep.Settings settings = barCodeStep.getSettings();
		// Auto-skip uses the same newline trigger as automatic confirmation.
		if (settings.isAutomaticConfirmation() || settings.isAutoSkip()) {
			enableAutomaticConfirmation(editTxtCodigoBarras);
		}
	}

	private void enableAutomaticConfirmation(EditText editTxtCodigoBarras) {

		editTxtCodigoBarras.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only text ending in a newline confirms. Characters typed without Enter do not,
				// and an empty field never does.
				if (s.toString().endsWith(addEnter())) {
					onClickedOk();
				}
			}
		});

		// Clear the field.
		editTxtCodigoBarras.setText("");
	}

	private String addEnter() {
		return "\n";
	}
}
