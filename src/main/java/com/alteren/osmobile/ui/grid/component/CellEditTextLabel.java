/*
 * A variant of the text cell that puts the label in its own TextView and uses the hint field as
 * the placeholder inside the input. EditTextFactory picks the layout according to the mask. Value
 * reading, validation and the enable and disable actions are inherited unchanged.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alteren.osmobile.R;

import java.util.Map;

public class CellEditTextLabel extends CellEditText implements CellValuable {

    @Override
    public View generateView(Context context, Map<String, String> varAndValuesMap) {

        // Creates Layout
        int idLayout = EditTextFactory.getLayoutByMask(getMask());

        // The chosen layout must contain views with the ids edit_text and label; both lookups
        // below assume they exist.
        View view = LayoutInflater.from(context).inflate(idLayout, null);
        // Gets Edit Text View
        editText = (EditText) view.findViewById(R.id.edit_text);

        TextView txvLabel = (TextView) view.findViewById(R.id.label);
        txvLabel.setText(getLabel());

        // Put parameters on edit text
        editText = EditTextFactory.putParametersOnEditText(context,
                editText,
                getMask(),
                getMaxLength(),
                getMaxDecimalPlaces()
        );

        // Uses the inherited hint field; when it is null, no placeholder is shown.
        editText.setHint(hint);
        errorMessage = context.getString(R.string.task_required_field);

        String varValue = varAndValuesMap.get(getVarName());
        editText.setText(varValue);

        // Registered after setText so that the initial value does not trigger a notification.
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


        return view;
    }
}
