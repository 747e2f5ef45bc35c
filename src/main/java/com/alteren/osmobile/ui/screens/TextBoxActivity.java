/*
 * Collects one text value for a workflow step. When the step's mask is 1, the value is split into
 * a date field and a time field. onCreate first fills the fields from a stored task variable and
 * then, if the settings ask for it, with the current date and time. The check button or a spoken
 * confirmation calls proceedWorkflow, which checks required fields and URL or email masks and then
 * passes the trimmed, combined value to the step, after a confirmation dialog if the settings
 * require one. Validation failures are raised as EditTextMaskException, which carries a string
 * resource id.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.R;
import com.alteren.osmobile.Utils;
import com.alteren.osmobile.kernel.steps.TextBoxStep;
import com.alteren.osmobile.ui.grid.component.EditTextFactory;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class TextBoxActivity extends BaseStepVoiceActivity<TextBoxStep> {

    /**
     * Accepts a host of letters, digits, hyphens and dots that ends in one of the listed suffixes,
     * for example "my-site.com.br". Suffixes match only when written all lowercase or all
     * uppercase.
     */
    private static final String URL_REGEX = "^[a-zA-Z0-9\\-]+[a-zA-Z0-9\\-\\.]+\\.(com|br|org|net|mil|edu|COM|ORG|NET|MIL|EDU)$";
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Set in onCreate from getBasicStep; the validation and fill methods depend on onCreate having
     * reached these assignments.
     */
    private TextBoxStep.Settings settings;
    protected TextBoxStep textBoxStep;
    /**
     * The main input, which holds the date part when the mask is 1. getItemValue reads the time
     * field for every mask, but the field is only shown for mask 1.
     */
    private EditText editTextValue = null;
    private EditText editTextTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any setup step fails, such as a missing view or step, the exception is reported to
        // Crashlytics and the screen returns to the main menu.
        try {
            setContentView(R.layout.step_text_layout);

            textBoxStep = getBasicStep();
            settings = textBoxStep.getSettings();

            editTextValue = (EditText) findViewById(R.id.edit_text);
            editTextTime = (EditText) findViewById(R.id.edit_text_time);

            // This runs before the date-time fill below, so when showDateTime is set the current
            // moment overwrites any stored variable value.
            putVariableValueIfExist();

            if (settings.getMask() == 1) {
                TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.input_layout);
                textInputLayout.setHint(getString(R.string.date));
                View timeInputLayout = findViewById(R.id.time_input_layout);
                timeInputLayout.setVisibility(View.VISIBLE);

                // Mask 1 configures two fields: the main field gets mask 0 and the time field gets
                // mask 2. Both share the step's length and decimal limits.
                EditTextFactory.putParametersOnEditText(this, editTextValue, 0, settings.getMaxLength(), settings.getMaxDecimalPlaces());
                EditTextFactory.putParametersOnEditText(this, editTextTime, 2, settings.getMaxLength(), settings.getMaxDecimalPlaces());
            } else {
                EditTextFactory.putParametersOnEditText(this, editTextValue, settings.getMask(), settings.getMaxLength(), settings.getMaxDecimalPlaces());
            }

            final View checkFAB = findViewById(R.id.fab);
            checkFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    proceedWorkflow();
                }
            });

            fillWithCurrentDateTimeIfNecessary();

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    /**
     * Validation runs first, and only a value that passes is confirmed or executed. Any
     * EditTextMaskException hides the keyboard; for mask errors it also shows the message on the
     * main field.
     */
    private void proceedWorkflow() {
        try {
            validateInput();
            showDialogConfirmationIfNecessaryAndExecuteCurrentStep();
        } catch (EditTextMaskException ex) {
            Utils.hideKeyboard(editTextValue);

            // Required-field errors are already set on the field that is empty.
            if (ex.getError() != R.string.task_required_message) {
                editTextValue.setError(getString(ex.getError()));
            }
        }
    }

    @Override
    public void voiceMessageReceived(String message) {
        // Recognized speech replaces the whole main field and leaves the time field unchanged.
        editTextValue.setText(message);
    }

    @Override
    public void voiceConfirmMessage(String message) {
        super.voiceConfirmMessage(message);

        // Either confirmation word, ignoring case, starts the same validation and execution path
        // as the check button. Any other message is handled only by the superclass.
        if (message.equalsIgnoreCase("prosseguir") || message.equalsIgnoreCase("sim")) {
            proceedWorkflow();
        }
    }

    @Override
    public String getConfirmDataTextToSpeech() {
        // Reads only the main field, so with mask 1 the time part is not spoken.
        return editTextValue.getText().toString();
    }

    private void fillWithCurrentDateTimeIfNecessary() {
        if (settings.isShowDateTime()) {
            String dateFormatPattern = "dd/MM/yyyy HH:mm";
            // Formats the current moment in the device locale. With mask 1, the single space in
            // the pattern splits the result into exactly two parts, the "dd/MM/yyyy" date and the
            // "HH:mm" time.
            String date = new SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(Calendar.getInstance().getTime());
            // With mask 1 the date goes into the main field and the time into the time field.
            if (settings.getMask() == 1) {
                final String[] dateParts = date.split(" ");
                editTextValue.setText(dateParts[0]);
                editTextTime.setText(dateParts[1]);
            } else {
                editTextValue.setText(date);
            }
        }
    }

    private void putVariableValueIfExist() {
        final String variable = settings.getVariable();
        String variableValue = getTask().getVariableValue(variable);

        // A stored value is used only when the step does not ask to clear old values.
        if (variableValue != null && !settings.isClearOldValue()) {
            if (settings.getMask() == 1) {
                // A stored value with no space fills only the date field, and anything after a
                // second space is dropped.
                final String[] splitedDate = variableValue.split(" ");
                editTextValue.setText(splitedDate[0]);
                if (splitedDate.length > 1) {
                    editTextTime.setText(splitedDate[1]);
                }
            } else {
                editTextValue.setText(variableValue);
            }
        }
    }

    private void showDialogConfirmationIfNecessaryAndExecuteCurrentStep() {
        if (settings.isRequireConfirmation()) {
            showDialogConfirmation();
        } else {
            executeCurrentStep();
        }
    }

    private void showDialogConfirmation() {
        showAlertWithConfirmation(getString(R.string.confirmation), getItemValue(), new MessageClickListener() {
            @Override
            public void onClick() {
                executeCurrentStep();
            }
        });
    }

    private void executeCurrentStep() {
        textBoxStep.executeCurrentStep(getItemValue(), this);
    }

    private String getItemValue() {
        // The space is always added and then trimmed away when unused. For example, "abc" + " " +
        // "" gives "abc"; with mask 1 the result is "date time".
        String value = editTextValue.getText().toString() + " " + editTextTime.getText().toString();
        return value.trim();
    }

    private void validateInput() throws EditTextMaskException {
        // The required check runs before the mask check, so an empty required field reports the
        // required message rather than a pattern error.
        verifyObligatoryField();
        validateMask();
    }

    private void verifyObligatoryField() throws EditTextMaskException {
        if (settings.isRequired()) {
            if (editTextValue.getText().toString().trim().length() == 0) {
                // The error is set here on whichever field is empty, which is why proceedWorkflow
                // does not set it again.
                EditTextUtil.setError(editTextValue, getString(R.string.task_required_message));

                throw new EditTextMaskException(R.string.task_required_message);
            }

            // The time field is only checked for mask 1, the only mask where it is visible.
            if (settings.getMask() == 1 && editTextTime.getText().toString().trim().length() == 0) {
                EditTextUtil.setError(editTextTime, getString(R.string.task_required_message));

                throw new EditTextMaskException(R.string.task_required_message);
            }
        }
    }

    @Override
    protected String getStepTitle() {
        // Keeps the part after the first "::" if there is one: "A::B" gives "B", "A::B::C" gives
        // "B", and "A" stays "A".
        final String title = TextUtil.putInterpolationString(settings.getTitle());
        final String[] titles = title.split("::");
        return titles.length > 1 ? titles[1] : title;
    }

    @Override
    protected boolean isAllFieldsEmpty() {
        // Checks only the main field and does not trim it, so a field holding only spaces does not
        // count as empty.
        return editTextValue.getText().toString().length() > 0 ? false : true;
    }

    private void validateMask() throws EditTextMaskException {
        final String itemValue = getItemValue();

        // Empty input skips the pattern checks, so an optional empty URL or email passes. The
        // patterns test only the main field.
        if (itemValue.length() > 0) {
            if (settings.getMask() == 7) {
                validatePattern(editTextValue.getText().toString(), URL_REGEX, R.string.invalid_url);
            }

            if (settings.getMask() == 6) {
                validatePattern(editTextValue.getText().toString(), EMAIL_REGEX, R.string.invalid_email);
            }
        }
    }

    private void validatePattern(String textForValidation, String regexForValidation, int errorMessage) throws EditTextMaskException {
        final Pattern pattern = Pattern.compile(regexForValidation);
        // matches() requires the whole text to match the pattern, not just a part of it.
        if (!pattern.matcher(textForValidation).matches()) {
            throw new EditTextMaskException(errorMessage);
        }
    }

    /**
     * Carries a string resource id rather than message text; proceedWorkflow treats the
     * required-field id as a special case.
     */
    public class EditTextMaskException extends Exception {
        private int error;

        public EditTextMaskException(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }
    }
}
