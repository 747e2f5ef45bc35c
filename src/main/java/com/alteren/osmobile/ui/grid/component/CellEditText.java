/*
 * A free-text input cell. generateView builds a TextInputLayout holding an EditText through
 * EditTextFactory, applies the mask, length and decimal settings, shows the label as the floating
 * hint and loads the stored variable value. Every text change notifies the listener. Validation
 * checks only the e-mail and URL masks. A failed check marks the field with an error and shows a
 * toast naming the variable. The value checked comes from the widget, or from the application's
 * task variable map when the widget is absent or empty.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.util.EditTextUtil;

import java.util.Map;
import java.util.regex.Pattern;

public class CellEditText extends Cell implements CellValuable {

    @JsonIgnore
    protected EditText editText = null;

    /**
     * Kept apart from the base class's view; it holds the whole input layout built here.
     */
    protected View view;
    /**
     * -1 when the JSON gives no mask; only masks 6 and 7 change validation below.
     */
    protected int mask = -1;
    /**
     * 0 when unset, and passed to EditTextFactory unchanged.
     */
    protected int maxLength = 0;
    protected int maxDecimalPlaces;
    protected String errorMessage;
    protected String hint;

    @Override
    public View generateView(Context context, Map<String, String> varAndValuesMap) {
        View view = EditTextFactory.createEditTextView(context);
        TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);
        this.view = view;

        editText = (EditText) view.findViewById(R.id.edit_text);

        // The factory returns the EditText to use, so the field is reassigned from its result.
        editText = EditTextFactory.putParametersOnEditText(
                context,
                editText,
                getMask(),
                getMaxLength(),
                getMaxDecimalPlaces()
        );

        inputLayout.setHint(getLabel());
        // Resolved here because a Context is needed to read the string; performValidationFailed
        // uses it later.
        errorMessage = context.getString(R.string.task_required_field);

        String varValue = varAndValuesMap.get(getVarName());
        editText.setText(varValue);

        // Added after setText so that loading the stored value does not notify the listener.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyListenerCellValueChange();
            }
        });
        return this.view;
    }

    @Override
    public String getValue() {
        return editText.getText()
                       .toString();
    }

    @Override
    public void actionDisable(boolean undo) {
        if (undo) {
            editText.setEnabled(true);
        } else {
            editText.setText("");
            editText.setEnabled(false);
        }
    }

    @Override
    public void actionEnabled(boolean undo) {
        if (undo) {
            editText.setText("");
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }
    }

    @Override
    public void performValidationFailed() {
        EditTextUtil.setError(editText, errorMessage);
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void notifyListenerCellValueChange() {
        if (cellValueChangeListener != null) {
            cellValueChangeListener.onValueChange(this);
        }
    }

    public int getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

    public void setMaxDecimalPlaces(int maxDecimalPlaces) {
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    @Override
    public boolean isAValidValue() {
        return validateEditTextPattern();
    }

    @Override
    public boolean isCleanOldValue() {
        return isCleanVar();
    }

    private boolean validateEditTextPattern() {
        // Starts as valid, so empty values and masks other than 6 and 7 always pass.
        boolean isValidValue = true;
        int idErrorResource = 0;

        String value = retrieveValueCell();
        if (value != null && !value.isEmpty()) {

            switch (getMask()) {
                // E-mail
                case 6:
                    isValidValue = isValid(value, Patterns.EMAIL_ADDRESS);
                    idErrorResource = R.string.invalid_email;
                    break;
                //URL
                case 7:
                    isValidValue = isValid(value, Patterns.WEB_URL);
                    idErrorResource = R.string.invalid_url;
                    break;
            }
        }


        // For example, mask 6 with the value "abc" fails EMAIL_ADDRESS, so the field gets the
        // invalid e-mail error and a toast appears; a passing value clears any earlier error.
        if (!isValidValue) {
            EditTextUtil.setError(editText, idErrorResource);

            showErrorMessageInvalidFieldFilled();
        } else {
            EditTextUtil.cleanError(editText);
        }
        return isValidValue;
    }

    private void showErrorMessageInvalidFieldFilled() {
        String nameField = getVarName();
        String message = ApplicationContext.getAppContext()
                                           .getResources()
                                           .getString(R.string.field_filled_incorrectly);
        // The message resource is a format string that receives the variable name, not the label.
        Toast.makeText(ApplicationContext.getAppContext(), String.format(message, nameField), Toast.LENGTH_SHORT)
             .show();
    }

    private String retrieveValueCell() {

        // Uses the widget text when there is some; otherwise it reads this variable from the
        // ApplicationModel task variable map, and a null result there is then skipped by the
        // emptiness check.
        if (!checkValueIsNullOrEmpty()) {
            return getValue();
        } else {
            ApplicationModel app = ApplicationModel.getOsApplicationInstance();

            return app.retrieveTaskVariableMap().get(getVarName());
        }
    }

    private boolean isValid(String edtText, Pattern pattern) {
        return EditTextUtil.isValidPattern(edtText, pattern);
    }

    private boolean checkValueIsNullOrEmpty() {
        // Returns true before generateView has run, so validation then relies only on the task
        // variable map.
        return (editText == null || getValue().isEmpty());
    }

}
