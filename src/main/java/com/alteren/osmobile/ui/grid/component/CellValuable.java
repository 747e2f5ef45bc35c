package com.alteren.osmobile.ui.grid.component;

/**
 * A form cell that holds a value for its variable.
 */
public interface CellValuable {

    String getLabel();

    String getValue();

    String getVarName();

    boolean isAValidValue();

    boolean isCleanOldValue();

    void performValidationFailed();

    void notifyListenerCellValueChange();
}
