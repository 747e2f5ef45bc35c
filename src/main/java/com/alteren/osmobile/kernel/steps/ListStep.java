/*
 * Abstract base for steps that present a list of items, requiring subclasses to supply the items
 * and the selection flags; executing without a chosen value passes only the step's variable name
 * to processInstance.
 */
package com.alteren.osmobile.kernel.steps;

import android.content.Context;

import com.alteren.osmobile.kernel.BasicStep;

import java.util.HashMap;
import java.util.List;

public abstract class ListStep extends BasicStep {

    public ListStep(int id, int stepType, HashMap<String, Integer> successors) {
        super(id, stepType, successors);
    }

    @Override
    public void executeCurrentStep(Context context) {
        processInstance(getVariable(), context);
    }

    public abstract List<String> getItens();

    public abstract boolean isClearOldValue();

    public abstract boolean isMultiple();

    public abstract boolean isRequired();

    public abstract boolean isResourceActivity();
}
