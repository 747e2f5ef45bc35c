package com.alteren.osmobile.ui.grid.component;

/**
 * Told by a cell each time its value changes.
 */
public interface CellValueChangeListener {

    void onValueChange(CellValuable cell);
}
