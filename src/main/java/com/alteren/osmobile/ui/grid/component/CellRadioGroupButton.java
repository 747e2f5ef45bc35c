/*
 * A single-choice cell built as a RadioGroup with one RadioButton per option, in sorted order. The
 * button whose option value equals the stored variable value starts checked. getValue maps the
 * checked button's text back to its option value. The enable and disable actions toggle every
 * button and clear the selection whenever they disable.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.grid.model.MultiItemOption;

import java.util.Map;

public class CellRadioGroupButton extends CellMultiOptions {

    private RadioGroup radioGroup = null;

    @Override
    @JsonIgnore
    public String getValue() {
        int idSelectedRadioButton = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButtonSelected = (RadioButton) radioGroup.findViewById(idSelectedRadioButton);
        // With nothing checked, getCheckedRadioButtonId returns -1 and the lookup yields null, so
        // the cell reports EMPTY.
        if (radioButtonSelected == null)
            return Cell.EMPTY;

        String label = radioButtonSelected.getText()
                                          .toString();

        // Relies on option labels being unique: with two options labelled "Yes", the first one's
        // value is returned.
        return getOptionValueByLabel(label);
    }

    @Override
    public boolean isCleanOldValue() {
        return isCleanVar();
    }

    @Override
    protected View generateView(Context context, Map<String, String> varAndValuesMap) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The group itself is the returned view, so Cell's getView and the disappear action work
        // on the group and its parent.
        radioGroup = (RadioGroup) inflater.inflate(R.layout.radio_group_button, null);

        String varValue = varAndValuesMap.get(getVarName());

        Log.i("CELL RADIO", "Criando Radion Button: varValue" + varValue);

        for (MultiItemOption option : options) {
            String label = option.toString();
            // The button text comes from toString, while the value is looked up by matching that
            // text against getLabel, so both must yield the same string for the lookup to find the
            // option.
            String value = getOptionValueByLabel(option.toString());
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
            radioButton.setText(label);
            // Added to the group before being checked, so the group keeps at most one button
            // checked.
            radioGroup.addView(radioButton);

            // A null or unmatched stored value leaves every button unchecked.
            if (value.equals(varValue)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
        }

        // Registered after the loop so that restoring the initial selection raises no
        // notification.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                notifyListenerCellValueChange();
            }
        });


        return radioGroup;
    }

    @Override
    @JsonIgnore
    public void actionEnabled(boolean undo) {

        if (undo) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioButtonSelected = (RadioButton) radioGroup.getChildAt(i);
                // Unchecking while disabling makes getValue return EMPTY afterwards.
                radioButtonSelected.setEnabled(false);
                radioButtonSelected.setChecked(false);
            }
        } else {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(true);
            }
        }
    }

    @Override
    @JsonIgnore
    public void actionDisable(boolean undo) {
        if (undo) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(true);
            }
        } else {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioButtonSelected = (RadioButton) radioGroup.getChildAt(i);
                radioButtonSelected.setEnabled(false);
                radioButtonSelected.setChecked(false);
            }
        }
    }

    @Override
    public boolean isAValidValue() {
        return true;
    }

}
