/*
 * Configures EditText views for grid cells from a numeric mask type. Date, date-time and time
 * fields open picker dialogs on click and write formatted text back. Number, decimal, phone,
 * e-mail, URL, numeric password, currency and plain text fields instead get input types, key
 * listeners, text watchers, focus validators and length filters. putParametersOnEditText
 * dispatches over an existing view, and most create methods also have an overload that first
 * inflates a fresh view from R.layout.edit_text. The configuring methods modify the given view in
 * place and return that same instance. Click and focus listeners set here replace earlier ones,
 * while text watchers are added alongside existing ones.
 */
package com.alteren.osmobile.ui.grid.component;

import com.alteren.osmobile.kernel.Constants;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.components.CurrencyFormat;
import com.alteren.osmobile.ui.components.DateTimePickerDialog;
import com.alteren.osmobile.ui.components.EditTextMaskCurrency;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.MaskUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class EditTextFactory {

    /**
     * Matched against the device locale's country code in is24HourViewForCountry. COUNTRY_EUA is
     * not among the cases there, so US devices fall to the 12-hour picker.
     */
    public static final String COUNTRY_BRAZIL = "BR";
    public static final String COUNTRY_SPANISH = "ES";
    public static final String COUNTRY_EUA = "US";
    /**
     * Used both to write a picked date into the field and to parse the field text back when the
     * date picker reopens.
     */
    public static final String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * One shared parser for all date fields. It only reads field text in DATE_FORMAT to seed the
     * picker.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

    /**
     * Mask codes: 0 date, 1 date and time, 2 time, 3 signed integer, 4 decimal, 5 phone, 6 e-mail,
     * 7 URL, 8 numeric password, 9 currency. Any other code gives a plain text field. maxSize is
     * ignored by the picker types, and quantityDecimalPlaces is used only by type 4.
     */
    public static EditText putParametersOnEditText(Context context, EditText editText, int maskType,
                                                   int maxSize, int quantityDecimalPlaces) {
        EditText editTextConfigured;

        switch (maskType) {
            case 0:
                editTextConfigured = EditTextFactory.createDateField(context, editText);
                break;
            case 1:
                editTextConfigured = EditTextFactory.createDateAndTimeField(context, editText);
                break;
            case 2:
                editTextConfigured = EditTextFactory.createTimeField(context, editText);
                break;
            case 3:
                editTextConfigured = EditTextFactory.createNumberField(context, editText, maxSize);
                break;
            case 4:
                editTextConfigured =
                        EditTextFactory.createDecimalField(context,
                                editText, maxSize, quantityDecimalPlaces);
                break;
            case 5:
                editTextConfigured = EditTextFactory.createPhoneField(context, editText, maxSize);
                break;
            case 6:
                editTextConfigured = EditTextFactory.createEmailValidation(context, editText, maxSize);
                break;
            case 7:
                editTextConfigured = EditTextFactory.createUrlValidation(context, editText, maxSize);
                break;
            case 8:
                editTextConfigured = EditTextFactory.createNumberPasswordField(context, editText, maxSize);
                break;
            case 9:
                editTextConfigured =
                        EditTextFactory.createCurrencyField(context, (EditTextMaskCurrency) editText, maxSize);
                break;
            default:
                editTextConfigured = EditTextFactory.createTextField(context, editText, maxSize);
                break;
        }

        return editTextConfigured;
    }

    public static EditText createNumberField(Context context, EditText editText, int maxSize) {
        // Unlike the text field, the length filter is always installed here. With maxSize zero or
        // negative, filter caps input at 999 characters.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        filter(maxSize, editText);

        return editText;
    }

    public static EditText createNumberField(Context context, int maxSize) {
        EditText editText = createEditText(context);

        return createNumberField(context, editText, maxSize);
    }

    public static EditText createTextField(Context context, EditText editText, int maxSize) {
        // With maxSize zero or negative no filter is set, so the view keeps whatever input filters
        // it already had.
        if (maxSize > 0) {
            filter(maxSize, editText);
        }

        return editText;
    }

    public static EditText createTextField(Context context, int maxSize) {
        EditText editText = createEditText(context);

        return createTextField(context, editText, maxSize);
    }

    public static EditText createNumberPasswordField(Context context, EditText editText, int maxSize) {
        // Numeric keyboard with a password variation. The transformation method below is what
        // hides the typed digits on screen.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final PasswordTransformationMethod passwordTransformationMethod =
                new PasswordTransformationMethod();
        editText.setTransformationMethod(passwordTransformationMethod);

        if (maxSize > 0) {
            filter(maxSize, editText);
        }

        return editText;
    }

    public static EditText createNumberPasswordField(Context context, int maxSize) {
        EditText editText = createEditText(context);

        return createNumberPasswordField(context, editText, maxSize);
    }

    /**
     * Makes a tap open a TimePickerDialog and write the chosen time as text. If the flag is set,
     * cancelling empties the field.
     */
    public static void putEditTextAsTimePicker(final Context context, final EditText editText,
                                               final boolean hasToClearEditTextOnCancelEvent, final Date dateToShow) {

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar on every tap, so the dialog always opens at the current hour
                // and minute, not at the time already in the field.
                final Calendar calendar = Calendar.getInstance();

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                final TimePickerDialog timePickerDialog = new TimePickerDialog(
                        context,
                        R.style.DateTimePicker,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                // The text is always written in 24-hour form, even when the dialog
                                // shows AM/PM. Picking 2:05 PM gives "14:05".
                                String myFormat = "HH:mm";
                                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                editText.setText(sdf.format(calendar.getTime()));
                                // Any validation error shown on the field is cleared once a valid
                                // time is written.
                                EditTextUtil.cleanError(editText);
                            }
                        },
                        hour,
                        minute,
                        is24HourViewForCountry(getCountyDevice(context)));

                // Replaces the dialog's negative button so that cancel can dismiss the dialog and
                // then, depending on the flag, empty the field.
                timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                timePickerDialog.dismiss();
                                if (hasToClearEditTextOnCancelEvent) {
                                    editText.setText("");
                                }
                            }
                        });

                timePickerDialog.show();
            }
        });

        // Not focusable in touch mode, so a tap goes straight to the click listener and no soft
        // keyboard opens for typing.
        editText.setFocusableInTouchMode(false);
    }

    /**
     * Time cells clear their text when the picker is cancelled.
     */
    public static EditText createTimeField(final Context context, final EditText editText) {
        putEditTextAsTimePicker(context, editText, true, new Date());
        return editText;
    }

    public static EditText createTimeField(final Context context) {
        EditText editText = createEditText(context);

        return createTimeField(context, editText);
    }

    public static void putEditTextAsDatePicker(final Context context, final EditText editText) {
        putEditTextAsDatePicker(context, editText, true, new Date());
    }

    /**
     * The "WithoutEmptyingTheDateOnCancelEvent" variants pass false, so cancelling keeps the
     * current text. The plain variants pass true and empty the field. Variants without a Date
     * argument fall back to the current date.
     */
    public static void putEditTextAsDatePickerWithoutEmptyingTheDateOnCancelEvent(Context context, EditText editText) {
        putEditTextAsDatePicker(context, editText, false, new Date());
    }

    public static void putEditTextAsDatePickerWithoutEmptyingTheDateOnCancelEvent(Context context, EditText editText, Date date) {
        putEditTextAsDatePicker(context, editText, false, date);
    }

    public static void putEditTextAsTimePickerWithoutEmptyingTheDateOnCancelEvent(Context context, EditText editText) {
        putEditTextAsTimePicker(context, editText, false, new Date());
    }

    public static void putEditTextAsTimePickerWithoutEmptyingTheDateOnCancelEvent(Context context, EditText editText, Date date) {
        putEditTextAsTimePicker(context, editText, false, date);
    }

    public static void putEditTextAsDatePicker(final Context context, final EditText editText, Date date) {
        putEditTextAsDatePicker(context, editText, true, date);
    }

    /**
     * Shared implementation for every date-picker variant. Each tap builds a new dialog seeded
     * from the field's current text, falling back to dateToShow.
     */
    private static void putEditTextAsDatePicker(final Context context, final EditText editText, final boolean hasToClearEditTextOnCancelEvent, final Date dateToShow) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();

                // Reopens the dialog on the date already in the field, so editing starts from the
                // previous pick rather than from the fallback date.
                calendar.setTime(
                        formatDatePickerToShowThePreviousSelectedDate(dateToShow, editText));

                int year = calendar.get(Calendar.YEAR);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(
                        context,
                        R.style.DateTimePicker,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear from DatePickerDialog is zero-based, like
                                // Calendar.MONTH, so it is copied without adjustment.
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);

                                // Written in the same dd/MM/yyyy pattern the shared parser reads,
                                // which lets the next tap parse this text back.
                                String myFormat = DATE_FORMAT;
                                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                                editText.setText(sdf.format(calendar.getTime()));
                                EditTextUtil.cleanError(editText);
                            }
                        },
                        year,
                        month,
                        day);
                // Same cancel handling as the time picker: dismiss, then empty the field only when
                // the flag asks for it.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                datePickerDialog.dismiss();
                                if (hasToClearEditTextOnCancelEvent) {
                                    editText.setText("");
                                }
                            }
                        });

                datePickerDialog.show();
            }
        });

        editText.setFocusableInTouchMode(false);
    }

    /**
     * Returns dateToShow unless the field text parses as dd/MM/yyyy. An empty field or any
     * non-matching text throws ParseException, which is printed and ignored, so the fallback date
     * is kept. Text written by an earlier pick parses back to that date.
     */
    private static Date formatDatePickerToShowThePreviousSelectedDate(Date dateToShow,
                                                                      EditText editText) {
        Date date = dateToShow;

        String dateAsString = editText.getText().toString();
        if (dateAsString != null) {
            try {
                date = simpleDateFormat.parse(dateAsString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public static EditText createDateField(final Context context) {
        EditText editText = createEditText(context);

        return createDateField(context, editText);
    }

    public static EditText createDateField(final Context context, final EditText editText) {
        putEditTextAsDatePicker(context, editText);

        return editText;
    }

    /**
     * Opens the custom date-time dialog in 24- or 12-hour mode by device country. The result goes
     * into the field as day/month/year, a space, then the time string the dialog supplies.
     */
    private static void showDateTimeDialog(Context context, final EditText editText) {
        DateTimePickerDialog dateTimePickerDialog =
                new DateTimePickerDialog(context,
                        is24HourViewForCountry(getCountyDevice(context)),
                        new DateTimePickerDialog.DateTimeListener() {
                            @Override
                            public void onDateTimeSelected(String year, String month, String day,
                                                           int hour, String min, int am_pm, String hour_and_mint) {

                                String text = day + "/" + month + "/" + year + " " + hour_and_mint;
                                editText.setText(text);
                                EditTextUtil.cleanError(editText);
                            }

                            @Override
                            public void onCancelDialog() {
                                // Unlike the date and time pickers, cancelling this dialog always
                                // empties the field. No flag controls it.
                                editText.setText("");
                            }
                        });

        dateTimePickerDialog.show();
    }

    /**
     * Each tap opens a new date-time dialog. As with the other picker fields, touch focus is
     * turned off so the tap reaches the click listener.
     */
    public static EditText createDateAndTimeField(final Context context, final EditText editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog(context, editText);
            }
        });

        editText.setFocusableInTouchMode(false);

        return editText;
    }

    public static EditText createDateAndTimeField(final Context context) {
        EditText editText = createEditText(context);

        return createDateAndTimeField(context, editText);
    }

    // Returns true (24-hour view) for Spain and Brazil, false otherwise
    private static boolean is24HourViewForCountry(String initialsCountry) {
        boolean is24HourView = false;

        switch (initialsCountry) {
            case COUNTRY_SPANISH:
            case COUNTRY_BRAZIL:
                is24HourView = true;
                break;
        }

        return is24HourView;
    }

    private static String getCountyDevice(Context context) {
        // Reads the country from the locale in the resources' configuration, so the picker mode
        // follows the app's configured locale.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static EditText createPhoneField(Context context, EditText editText, int maxSize) {
        // Room for the mask's parentheses and hyphen
        int maxSizeOfField = maxSize;
        // maxSize counts digits only. The mask (##)#####-#### is 14 characters with 11 digit
        // slots, so the length limit is raised by the constant to leave room for the three
        // punctuation characters. A zero or negative maxSize is left as is.
        if (maxSize > 0) {
            maxSizeOfField = maxSize + Constants.NUMBER_CHARACTERS_DISCARDED_PHONE_MASK;
        }
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Accepts digits plus the mask's parentheses and hyphen, so the characters the mask
        // watcher inserts are not rejected.
        editText.setKeyListener(
                DigitsKeyListener.getInstance("0123456789()-"));
        editText.addTextChangedListener(
                MaskUtil.insert("(##)#####-####", editText));

        // Called even when maxSize is zero or negative, in which case filter falls back to its
        // 999-character cap.
        filter(maxSizeOfField, editText);

        return editText;
    }

    public static EditText createPhoneField(Context context, int maxSize) {
        EditText editText = createEditText(context);

        return createPhoneField(context, editText, maxSize);
    }

    /**
     * The overload without a decimal count uses two decimal places.
     */
    public static EditText createCurrencyField(Context context, int maxSize) {
        EditTextMaskCurrency editTextMaskCurrency = new EditTextMaskCurrency(context, 2);

        return createCurrencyField(context, editTextMaskCurrency, maxSize);
    }

    /**
     * Only a length limit is added here. The currency masking comes from the EditTextMaskCurrency
     * view itself.
     */
    public static EditText createCurrencyField(Context context, EditTextMaskCurrency editText, int maxSize) {
        if (maxSize > 0) {
            filter(maxSize, editText);
        }

        return editText;
    }

    public static EditText createCurrencyField(Context context, int quantityDecimalPlaces, int maxSize) {
        EditTextMaskCurrency editTextMaskCurrency = new EditTextMaskCurrency(context, quantityDecimalPlaces);

        return createCurrencyField(context, editTextMaskCurrency, maxSize);
    }

    public static EditText createEmailValidation(Context context, EditText editText, int maxSize) {
        // Validated with Android's Patterns.EMAIL_ADDRESS regular expression, using the localized
        // invalid_email message.
        return createValidation(context, editText,
                Patterns.EMAIL_ADDRESS,
                context.getString(R.string.invalid_email), maxSize);
    }

    public static EditText createUrlValidation(Context context, EditText editText, int maxSize) {
        return createValidation(context, editText,
                Patterns.WEB_URL,
                context.getString(R.string.invalid_url), maxSize);
    }

    public static EditText createEmailValidation(Context context, int maxSize) {
        return createValidation(context,
                Patterns.EMAIL_ADDRESS,
                context.getString(R.string.invalid_email), maxSize);
    }

    public static EditText createUrlValidation(Context context, int maxSize) {
        return createValidation(context,
                Patterns.WEB_URL,
                context.getString(R.string.invalid_url), maxSize);
    }

    /**
     * Validates only when the field loses focus, and the whole text must match the pattern
     * (matches(), not find()). A failure sets the error message, and a later match clears it. This
     * focus listener replaces any earlier one on the view.
     */
    private static EditText createValidation(Context context, final EditText editText,
                                             final Pattern pattern, final String message, int maxSize) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!isValidPattern(editText.getText().toString())) {
                        EditTextUtil.setError(editText, message);
                    } else {
                        EditTextUtil.cleanError(editText);
                    }
                }
            }

            private boolean isValidPattern(CharSequence target) {
                return pattern.matcher(target).matches();
            }
        });

        // Without a positive maxSize the view keeps its existing filters, as with plain text
        // fields.
        if (maxSize > 0) {
            filter(maxSize, editText);
        }

        return editText;
    }

    private static EditText createValidation(Context context, final Pattern pattern,
                                             final String message, int maxSize) {
        EditText editText = createEditText(context);

        return createValidation(context, editText, pattern, message, maxSize);
    }

    public static EditText createDecimalField(Context context, int maxSize, int quantityDecimalPlaces) {
        return createDecimalFieldWithMaximumDecimalPlaces(context, quantityDecimalPlaces, maxSize);
    }

    public static EditText createDecimalField(Context context, EditText editText,
                                              int maxSize, int quantityDecimalPlaces) {
        return createDecimalFieldWithMaximumDecimalPlaces(context, editText, quantityDecimalPlaces, maxSize);
    }

    /**
     * Sets a key listener before delegating, but the delegated overload sets the same listener
     * again, so both paths end up configured identically.
     */
    public static EditText createDecimalFieldWithMaximumDecimalPlaces(Context context, int quantityDecimalPlaces, int maxSize) {
        EditText editText = createEditText(context);

        editText.setKeyListener(
                DigitsKeyListener.getInstance("0123456789.,"));

        return createDecimalFieldWithMaximumDecimalPlaces(context, editText, quantityDecimalPlaces, maxSize);
    }

    public static EditText createDecimalFieldWithMaximumDecimalPlaces(Context context,
                                                                      EditText editText, int quantityDecimalPlaces, int maxSize) {

        // No length filter is set on decimal fields. maxSize and the decimal count go only to the
        // CurrencyFormat text watcher.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Restricts typed characters to digits, dot and comma, so either character can serve as
        // the decimal separator.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));

        editText.addTextChangedListener(new CurrencyFormat(editText, quantityDecimalPlaces, maxSize));

        return editText;
    }

    private static EditText createEditText(final Context context) {
        // Assumes the root of R.layout.edit_text is a TextInputLayout. Only its inner EditText is
        // returned, not the wrapper.
        TextInputLayout layout =
                (TextInputLayout) LayoutInflater.from(context).inflate(R.layout.edit_text, null);

        return layout.getEditText();
    }

    /**
     * Returns the whole inflated layout, wrapper included, for callers that need the
     * TextInputLayout rather than just its EditText.
     */
    public static View createEditTextView(final Context context) {
        return LayoutInflater.from(context).inflate(R.layout.edit_text, null);
    }

    /**
     * Replaces all of the field's input filters with one length filter. For example, maxSize 20
     * gives a 20-character cap, while 0 or a negative value gives 999.
     */
    private static void filter(int maxSize, EditText textField) {
        int maxSizeOfField = maxSize;
        if (maxSize <= 0) {
            maxSizeOfField = 999;
        }
        textField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxSizeOfField)});
        textField.setWidth(10);
    }

    /**
     * Uses the same mask codes as putParametersOnEditText: 9 (currency) and 5 (phone) get
     * dedicated grid layouts, and every other code uses the generic edit_text_grid.
     */
    public static int getLayoutByMask(int maskType) {
        if(maskType == 9) {
            return R.layout.edit_text_grid_currency;
        } else if (maskType == 5) {
            return R.layout.edit_text_grid_phone_number;
        } else {
            return R.layout.edit_text_grid;
        }
    }
}
