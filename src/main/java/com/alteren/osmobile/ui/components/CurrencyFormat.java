/*
 * Watches an EditText and rewrites each edit as a currency amount without its symbol, reading the
 * typed characters as a whole count of the smallest fraction unit. The constructor fixes the
 * divisor and the fraction digits once. onTextChanged strips the symbol and separators through
 * replaceCurrencyIfNecessary, divides by the divisor, formats the result and writes it back. The
 * watcher detaches itself while it edits, so its own setText does not re-enter it.
 */
package com.alteren.osmobile.ui.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyFormat implements TextWatcher {
	private static final String TAG = CurrencyFormat.class.getSimpleName();
	private static final int MIN_FRACTION_DIGITS = 1;
	private static final String ZERO_VALUE = "0";
	private static final long multiplierDefault = 10;
	private static final String STRING_EMPTY = "";
	private static final String DECIMAL_SEPARATOR = ",";
	private static final String THOUSAND_SEPARATOR = ".";
	private static final String DECIMAL_REPLACE_SEPARATOR = "[,]";
	private static final String THOUSAND_REPLACE_SEPARATOR = "[.]";

	private String currentCurrency = STRING_EMPTY;
	/**
	 * This is the longest stripped input that is accepted. A constructor argument of 0 keeps 16,
	 * and a value of 2 also changes the divisor and the fraction digits.
	 */
	private int maxSize = 16;
	private long divisor;
	private NumberFormat nf = NumberFormat.getCurrencyInstance(Locale
			.getDefault());
	private final EditText editText;

	public CurrencyFormat(final EditText editText,
			final int quantityDecimalPlaces, final int maxSize) {
		this.editText = editText;
		currentCurrency = getCurrentCurrencyDeviceWithoutSpace();
		// maxSize must be assigned before the divisor is computed, because getNumberDecimalPlaces
		// reads the field rather than the parameter.
		if (maxSize != 0)
			this.maxSize = maxSize;

		// respect the num of decimal points
		divisor = getNumberDecimalPlaces(quantityDecimalPlaces);

		int fractionDigits = quantityDecimalPlaces;

		// This uses the parameter, not the field. One fraction digit is used when 0 or 1 places
		// are asked for or maxSize is 2. Min and max are then set equal, so the output always has
		// a fixed count of fraction digits.
		if (quantityDecimalPlaces <= 1 || maxSize == 2)
			fractionDigits = MIN_FRACTION_DIGITS;

		nf.setMinimumFractionDigits(fractionDigits);
		nf.setMaximumFractionDigits(fractionDigits);
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		// ignore
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// The watcher is detached so the setText below does not call this method again. It is
		// re-added at the end on every path, including empty text and a failed parse.
		editText.removeTextChangedListener(this);

		if (!s.toString().isEmpty()) {

			String signStr = replaceCurrencyIfNecessary(s.toString());

		    	int actualSize = signStr.length();
		    int checkIndexOf = signStr.lastIndexOf(ZERO_VALUE);
		
		    // Only the last '0' is checked. If it sits past maxSize, an over-long input is still
		    // formatted instead of trimmed.
		    boolean hasDoubleZero = checkIndexOf > -1 && checkIndexOf > maxSize ? true : false;
		    if (actualSize > maxSize && maxSize > 0 && !hasDoubleZero) {
					// This trims the displayed text, not the stripped string, by removing its
					// second-to-last character; nothing is reformatted on this pass.
					editText.getText().delete(editText.getText().length() - 2, editText.getText().length() - 1);
		    } else {
			try {
				    	// Example with 2 places: a display of 0,01 plus a typed 5 becomes 0,015,
				    	// strips to 0015, parses to 15 and divides to 0.15.
				    	double parsed = Double.parseDouble(signStr);

                                	double aux = parsed / divisor;
					// currentCurrency is a regex character class, so every symbol character and
					// any space or no-break space are removed from the formatted amount.
					final String formatted = nf.format(aux).replaceAll(currentCurrency,
							STRING_EMPTY);
					editText.setText(formatted);
					editText.setSelection(editText.getText().length());
				} catch (NumberFormatException e) {
					// When the stripped text is still not a number, for example because letters
					// remain, the text is left as typed.
					Log.e(TAG, "NumberFormatException");
				}
			}
		}
		editText.addTextChangedListener(this);

	}
	
	/**
	 * Returns 10 raised to quantityDecimalPlaces, with a floor of 10 for 0 or 1 places. When
	 * maxSize is 2 the loop is skipped and 10 is returned. Example: 3 places goes 10, 100, 1000.
	 */
	private long getNumberDecimalPlaces(int quantityDecimalPlaces) {
		long divisor = multiplierDefault;
		if (maxSize != 2) {
			divisor = multiplierDefault;
			for (int index = 1; index < quantityDecimalPlaces; index++) {
				divisor = multiplierDefault * divisor;
			}
		}
		return divisor;
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// ignore
	}
	
	private boolean hasMask(String string) {
		// The symbol counts as present when removing the symbol class changes the string.
		boolean hasDollar = !string.replaceAll(currentCurrency, STRING_EMPTY).equals(string);
		boolean hasDecimalSeparator = string.indexOf(DECIMAL_SEPARATOR) > -1;
		boolean hasThousandSeparator = string.indexOf(THOUSAND_SEPARATOR) > -1;

		// A mask needs both a symbol character and at least one separator; a bare symbol or bare
		// separators do not count.
		boolean result = hasDollar && (hasDecimalSeparator | hasThousandSeparator);

		return result;
	}

	private String replaceCurrencyIfNecessary(String string) {
		String cloneString;
		// Both branches drop ',' and '.', and the brackets keep '.' literal in the regex. Only a
		// masked string also loses its symbol characters and spaces.
		if (hasMask(string)) {
		    cloneString = string.replaceAll(currentCurrency, STRING_EMPTY);
		    cloneString = cloneString.replaceAll(DECIMAL_REPLACE_SEPARATOR, STRING_EMPTY);
		    cloneString = cloneString.replaceAll(THOUSAND_REPLACE_SEPARATOR, STRING_EMPTY);
		} else {
		    cloneString = string.replaceAll(DECIMAL_REPLACE_SEPARATOR, STRING_EMPTY);
		    cloneString = cloneString.replaceAll(THOUSAND_REPLACE_SEPARATOR, STRING_EMPTY);	
		}
		return cloneString;
	}

	/**
	 * A symbol such as "$" gives "[$\s\u00A0]", the no-break space that formats put after the
	 * symbol included. A symbol with several characters becomes a class of each
	 * of its characters.
	 */
	private String getCurrentCurrencyDeviceWithoutSpace() {
		// get the correct currency symbol
		String currency = Currency.getInstance(Locale.getDefault()).getSymbol();
		// replace space
		currency = "[" + currency + "\\s\\u00A0]";
		return currency;
	}
}
