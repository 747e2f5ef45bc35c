/*
 * An EditText that masks typed digits as a phone number, with a two-digit area code in parentheses
 * and a hyphen. Each edit is reduced to digits and rebuilt from scratch in editTextValue. The
 * update flag makes the watcher skip the callback fired by its own setText.
 */
package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextMaskPhone extends EditText {
	
		
	private static final int PHONE_PART_1 = 7;
	private static final int PHONE_PART_2 = 11;
	private static final int DIGITS_DDD = 2;
	private static final int PHONE_DIGITS_9 = 9;
	private static final int PHONE_DIGITS_8 = 8;
	private static final char PARENTESE_RIGHT = ')';
	private static final char PARENTESE_LEFT = '(';
	private static final char HYPHEN = '-';
	/**
	 * Set just before the mask's own setText, so the callback that follows returns at once and
	 * clears it.
	 */
	private boolean update;
	private final KeylistenerNumber keyListener = new KeylistenerNumber();
	private StringBuffer editTextValue;
	private String fone;
	
	public EditTextMaskPhone(Context context) {
		super(context, null);
		init();
	}
	
	public EditTextMaskPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public EditTextMaskPhone(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		this.setKeyListener(keyListener);
		this.setText("");
		this.setSelection(0);
		
		this.addTextChangedListener(new TextWatcher() {
			
			    @Override
				public void afterTextChanged(Editable s) {
						String eString = s.toString();
						
						if (update) {
							update = false;
							return;
						}
						
						editTextValue = new StringBuffer();
						// Keeps only digits. The mask is always rebuilt from the raw digits, so
						// typed parentheses and hyphens never survive.
						editTextValue.append(eString.replaceAll("[^0-9]*", ""));
						fone = editTextValue.toString();
						editTextValue.replace(0, editTextValue.length(), fone);
				
						// Fewer than two digits stay unmasked. For example, 12345 gives (12)345,
						// 1234567890 gives (12)3456-7890 and 12345678901 gives (12)34567-8901.
						if (fone.length() >= DIGITS_DDD) {
							
							if (fone.length() < PHONE_PART_1) {
								
								insertParenteses();
								
							} else if (fone.length() < PHONE_PART_2) {
								
								insertParenteses();
								
								// With 7 to 10 digits, the hyphen goes at index 8, after four
								// digits following the parentheses.
								editTextValue.insert(PHONE_DIGITS_8, HYPHEN);
								
							} else {
								
								insertParenteses();
								
								// With 11 or more digits, it goes at index 9, after five digits.
								editTextValue.insert(PHONE_DIGITS_9, HYPHEN);
								
							}
						}

						update = true;
						setText(editTextValue);
						
						// A length of 4 means only (12) is shown. The cursor sits before ')', so
						// backspace removes a digit instead of the ')' that the mask would put
						// back.
						if (editTextValue.length() == 4)
						    setSelection(editTextValue.length() - 1);
						else
							setSelection(editTextValue.length());

					}

					private void insertParenteses() {
						editTextValue.insert(0, PARENTESE_LEFT);
						// Index 3 is just after '(' and the two area-code digits.
						editTextValue.insert(3, PARENTESE_RIGHT);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
							
					}
				}
				);
	}
}
