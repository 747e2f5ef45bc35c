/*
 * A check box cell whose checked state is restored from the variable map and whose value is its
 * own text while it is checked. Each toggle notifies the change listener with this cell.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.R;

import java.util.Map;

public class CellCheckBox extends Cell implements CellValuable {

    private CheckBox checkBox = null;

    @Override
    public View generateView(Context context, Map<String, String> varAndValuesMap) {
        View view = LayoutInflater.from(context)
                                  .inflate(R.layout.check_box, null);

        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(getLabel());

        String varValue = varAndValuesMap.get(getVarName());

        // Any non-empty stored value checks the box whatever its content, so even "no" leaves it
        // checked.
        if (varValue != null && !varValue.isEmpty()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // Registered after the initial setChecked so that restoring the state does not fire a
        // change notification.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyListenerCellValueChange();
            }
        });


        return view;
    }

    @Override
    @JsonIgnore
    public String getValue() {
        // The value is the displayed label text, not the stored value. A label "Agree" gives
        // "Agree" when checked and "" when unchecked. This needs generateView to have run first,
        // because checkBox is null until then.
        return checkBox.isChecked() ? checkBox.getText()
                                              .toString() : "";
    }

    @Override
    public void notifyListenerCellValueChange() {
        if (cellValueChangeListener != null) {
            cellValueChangeListener.onValueChange(this);
        }
    }

    @Override
    public boolean isCleanOldValue() {
        // Delegates to the cleanVar flag read from the JSON.
        return isCleanVar();
    }

    @Override
    public boolean isAValidValue() {
        return true;
    }

    @Override
    public void performValidationFailed() {
    }
}
