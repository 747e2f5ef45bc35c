package com.alteren.osmobile.ui.grid.component;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule of a form: when the value of the target cell meets the validation type (1 empty, 2 equal to
 * valueExpected, 3 different from it), the action (1 enable, 2 disable, 3 hide) is applied to the
 * dependent cells.
 */
public class GridRule {

    private String varNameTarget;
    private int action;
    private List<String> varDependencies = new ArrayList<String>();
    private String valueExpected;
    private int validationType;

    public String getVarNameTarget() {
        return varNameTarget;
    }

    public int getAction() {
        return action;
    }

    public List<String> getVarDependencies() {
        return varDependencies;
    }

    public String getValueExpected() {
        return valueExpected;
    }

    public int getValidationType() {
        return validationType;
    }
}
