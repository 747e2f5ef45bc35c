package com.alteren.osmobile.ui.grid.component;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation of a form: type 1 requires varName, type 3 requires at least one of listOfVarNames.
 */
public class GridValidation {

    private int validationType;
    private String varName;
    private List<String> listOfVarNames = new ArrayList<String>();

    public int getValidationType() {
        return validationType;
    }

    public String getVarName() {
        return varName;
    }

    public List<String> getListOfVarNames() {
        return listOfVarNames;
    }
}
