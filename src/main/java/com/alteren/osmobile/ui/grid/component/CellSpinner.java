/*
 * Shows a multi-option cell as a drop-down whose first entry is a localized "select an option"
 * placeholder, and maps the chosen label back to its option value. generateView builds the spinner
 * from a copy of the inherited options, restores the value stored under the cell's variable name,
 * and hooks selection changes to the inherited change notifier. getValue, isDefaultValueSelected
 * and the enable and disable actions all read the spinner field, so generateView must run before
 * any of them.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.grid.model.MultiItemOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CellSpinner extends CellMultiOptions {

    /**
     * Assigned only in generateView. Until then it is null, and every method that reads it would
     * throw.
     */
    private Spinner spinner = null;

    @JsonIgnore
    @Override
    public String getValue() {

        // Stays EMPTY when nothing is selected or the placeholder is selected. Otherwise it takes
        // the value of the option whose label equals the selected item's text.
        String value = EMPTY;

        Object selectedObject = spinner.getSelectedItem();

        if (selectedObject != null) {
            if (!isDefaultValueSelected()) {
                String label = spinner.getSelectedItem().toString();
                // The loop does not stop at the first hit, so if several options share a label,
                // the last one's value wins.
                for (MultiItemOption item : options) {
                    if (label.equals(item.getLabel())) {
                        value = item.getValue();
                    }
                }
            }
        }

        return value;
    }

    @Override
    public boolean isCleanOldValue() {
        return isCleanVar();
    }

    @Override
    protected View generateView(Context context, Map<String, String> values) {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner, null);

        spinner = view.findViewById(R.id.spinner);

        // A copy, so that inserting the placeholder never alters this.options. getValue and
        // getMultiItemOptionByValue therefore search the real options only.
        List<MultiItemOption> options = new ArrayList<>();

        options.addAll(this.options);

        // After this call, position 0 holds the placeholder unless the copied list already
        // contained an equal option. That is why setSelection(0) here and in the enable and
        // disable actions shows the "select an option" entry.
        addDefaultValueSelectionInSpinner(context, options);

        ArrayAdapter adapter = new ArrayAdapter<MultiItemOption>(context, R.layout.text_view_spinner, options);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);

        // Restores a previously saved answer by looking up the option whose value matches. With no
        // saved entry for this variable, the placeholder at position 0 is shown.
        String oldValue = values.get(getVarName());
        if (oldValue != null) {
            MultiItemOption itemSelected = getMultiItemOptionByValue(oldValue);
            spinner.setSelection(adapter.getPosition(itemSelected));
        } else {
            spinner.setSelection(0);
        }

        // Attached only after the initial selection is set. Every later pick, the placeholder
        // included, calls the inherited notifyListenerCellValueChange.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyListenerCellValueChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves focus to the spinner on touch. Returning false leaves the event
                // unconsumed, so the spinner still handles the touch and opens its drop-down.
                spinner.requestFocusFromTouch();

                return false;
            }
        });

        return view;
    }

    /**
     * The placeholder's label is read from R.string.select_an_option in the given context.
     * isDefaultValueSelected recognises it later by comparing labels with that same resource.
     */
    private void addDefaultValueSelectionInSpinner(Context context, List<MultiItemOption> options) {
        String defaultValueName = context.getString(R.string.select_an_option);
        MultiItemOption defaultOption = new MultiItemOption(defaultValueName, "df", -1);

        if (!options.contains(defaultOption)) {
            options.add(0, defaultOption);
        }
    }

    /**
     * Compares the selected item's label with the localized placeholder text read through the
     * application context. Any option whose label equals that text also counts as the default. The
     * cast relies on the adapter holding MultiItemOption items, as generateView sets up.
     */
    public boolean isDefaultValueSelected() {
        MultiItemOption item = (MultiItemOption) spinner.getSelectedItem();

        boolean isDefaultValue = item.getLabel().equals(
                ApplicationContext.getAppContext().getString(R.string.select_an_option));

        return isDefaultValue;
    }

    /**
     * Returns the first option whose value equals the given one, or null when none matches. The
     * placeholder is never in this.options, so it cannot be returned.
     */
    private MultiItemOption getMultiItemOptionByValue(String value) {
        List<MultiItemOption> optionList = options;

        for (MultiItemOption option : optionList) {
            if (option.getValue().equals(value)) {
                return option;
            }
        }

        return null;
    }

    @JsonIgnore
    @Override
    public void actionEnabled(boolean undo) {
        // With undo true, it resets to the placeholder and disables the spinner, the same end
        // state as actionDisable(false).
        if (undo) {
            spinner.setSelection(0);
            spinner.setEnabled(false);

        } else {
            spinner.setEnabled(true);
        }
    }

    @JsonIgnore
    @Override
    public void actionDisable(boolean undo) {
        // Mirror of actionEnabled. Disabling resets the selection to position 0 first, so a
        // disabled spinner never keeps a chosen value.
        if (undo) {
            spinner.setEnabled(true);

        } else {
            spinner.setSelection(0);
            spinner.setEnabled(false);
        }
    }

    @Override
    public boolean isAValidValue() {
        // Every selection is accepted, including the placeholder, whose value getValue reports as
        // EMPTY.
        return true;
    }
}
