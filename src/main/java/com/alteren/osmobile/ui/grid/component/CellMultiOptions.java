/*
 * Base for cells that offer a list of labelled options with values. Assigning the list sorts it in
 * place by the options' natural order, and labels are mapped back to values by linear search.
 */
package com.alteren.osmobile.ui.grid.component;

import com.alteren.osmobile.ui.grid.model.MultiItemOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CellMultiOptions extends Cell implements CellValuable {

    protected List<MultiItemOption> options = new ArrayList<>();

    public List<MultiItemOption> getOptions() {
        return options;
    }

    public void setOptions(List<MultiItemOption> options) {
        this.options = options;
        // Sorts the caller's own list rather than a copy, so the caller sees the new order.
        sortOptions();
    }

    private void sortOptions() {
        Collections.sort(options);
    }

    /**
     * Returns the value of the first option whose label equals the given text exactly, or null
     * when none matches.
     */
    public String getOptionValueByLabel(String label) {
        for (MultiItemOption option : options) {
            if (option.getLabel().equals(label)) {
                return option.getValue();
            }
        }

        return null;
    }

    @Override
    public void notifyListenerCellValueChange() {
        if (cellValueChangeListener != null) {
            cellValueChangeListener.onValueChange(this);
        }
    }

    @Override
    public void performValidationFailed() {

    }
}
