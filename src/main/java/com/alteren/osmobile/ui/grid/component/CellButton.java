/*
 * A tappable cell whose caption is the variable's value, or the label when there is none. It
 * carries no value of its own and always passes validation, so it only serves to notify the
 * listener when pressed.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.alteren.osmobile.R;

import java.util.Map;

public class CellButton extends Cell implements CellValuable {

    public static final String ACTION_BUTTON_CALL_EXTERNAL_APP = "callExternalApp";
    public static final String ACTION_BUTTON_PARAMETER_EXTERNAL_APP = "parameterExternalApp";

    private Button button = null;

    @Override
    public View generateView(Context context, Map<String, String> varAndValuesMap) {
        View view = LayoutInflater.from(context)
                                  .inflate(R.layout.button, null);

        button = (Button) view.findViewById(R.id.button);
        button.setText(getTitle(varAndValuesMap));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this cell to the listener so the receiver can tell which button was
                // pressed.
                notifyListenerCellValueChange();
            }
        });

        return view;
    }

    @Override
    public void notifyListenerCellValueChange() {
        if (cellValueChangeListener != null) {
            cellValueChangeListener.onValueChange(this);
        }
    }

    @Override
    public String getValue() {
        // Always returns empty, and isCleanOldValue is false, so the button contributes no value
        // of its own.
        return "";
    }

    @Override
    public boolean isCleanOldValue() {
        return false;
    }

    @Override
    public boolean isAValidValue() {
        return true;
    }

    @Override
    public void performValidationFailed() {
    }
}
