/*
 * An EditText that reformats each edit as a fixed-point amount. All non-digits are dropped, the
 * digits are read as a whole number and divided by 10 to the power of quantityDecimalPlaces, and
 * the result is shown with the default locale's number format. The watcher detaches itself while
 * it rewrites the text, so its own setText does not re-enter it.
 */
package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.NumberFormat;

public class EditTextMaskCurrency extends EditText {

	private final KeylistenerNumber keyListener = new KeylistenerNumber();
	/**
	 * Holds the last formatted value, taken before ',' is turned into '.'; an edit equal to it is
	 * not reformatted.
	 */
	private String current = "";
	/**
	 * Stays at two places unless the int constructor sets it; the AttributeSet constructors keep
	 * 2.
	 */
	private int quantityDecimalPlaces = 2;

	public EditTextMaskCurrency(Context context) {
		super(context, null);
		init();
	}

	public EditTextMaskCurrency(Context context, int quantityDecimalPlaces) {
		super(context);
		this.quantityDecimalPlaces = quantityDecimalPlaces;
		init();
	}

	public EditTextMaskCurrency(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextMaskCurrency(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		this.setKeyListener(keyListener);
		setText("");
		setSelection(0);

		this.addTextChangedListener(new TextWatcher() {

			private final double EMPTY_VALUE = 0d;

			@Override
			public void afterTextChanged(Editable editable) {
				removeTextChangedListener(this);

				if (!editable.toString().equals(current)) {
					final String currency = String.format("[%s,.]", NumberFormat.getCurrencyInstance().getCurrency().getSymbol());

					// The symbol, comma and dot are removed first, then any remaining non-digit.
					final String cleanString = editable.toString().replaceAll(currency, "").replaceAll("[^0-9]", "");

					// The clean string is empty when nothing numeric remains, for example after
					// deleting everything, and the text is then left untouched.
					if (!cleanString.isEmpty())
						formatCurrency(cleanString);
				}

				addTextChangedListener(this);
			}

			private void formatCurrency(final String cleanString) {
				final double parsed = Double.parseDouble(cleanString);
				// With 2 places, the digits 1234 become 12.34 before formatting.
				final String formatted = formatNumber(parsed / Math.pow(10, quantityDecimalPlaces));
				current = formatted;

				// An all-zero entry such as 000 clears the field instead of showing a zero amount.
				if (parsed == EMPTY_VALUE)
					setText("");
				else {
					// Every comma in the formatter output becomes a dot, so 12,34 is shown as
					// 12.34.
					final String textField = formatted.replace(',', '.');
					setText(textField);
					setSelection(textField.length());
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		});
	}

	private String formatNumber(final double number) {
		final NumberFormat formatter = NumberFormat.getInstance();
		// A new default-locale formatter is made on each call. Only the minimum fraction digits
		// are fixed, so 12.3 with 2 places shows as 12.30.
		formatter.setMinimumFractionDigits(this.quantityDecimalPlaces);

		return formatter.format(number);
	}

}
