/*
 * Carries the outcome of a dynamic step as two lists of cards: those selected and those edited.
 * The map-based constructor flattens edited cards into a new list, dropping their integer keys.
 */
package com.alteren.osmobile.model.resourceDynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResultDynamicStep {


    private List<ResourceDataCard> selectedItens = new ArrayList<>();
    private List<ResourceDataCard> editedItens = new ArrayList<>();

    /**
     * Copies the map's values into a fresh list, so later changes to the map do not affect
     * editedItens; list order follows HashMap value iteration, not key order.
     */
    public ResultDynamicStep(List<ResourceDataCard> selectedItens, HashMap<Integer,ResourceDataCard> dynamicDataListUpdated) {

        List<ResourceDataCard> selectedEditedItens = new ArrayList<>();
        selectedEditedItens.addAll(dynamicDataListUpdated.values());
        editedItens = selectedEditedItens;
        this.selectedItens = selectedItens;
    }

    public ResultDynamicStep(List<ResourceDataCard> selectedItens, List<ResourceDataCard> editedItens) {
        this.selectedItens = selectedItens;
        this.editedItens = editedItens;
    }

    public List<ResourceDataCard> getSelectedItens() {
        return selectedItens;
    }

    public void setSelectedItens(List<ResourceDataCard> selectedItens) {
        this.selectedItens = selectedItens;
    }

    public List<ResourceDataCard> getEditedItens() {
        return editedItens;
    }

    public void setEditedItens(List<ResourceDataCard> editedItens) {
        this.editedItens = editedItens;
    }
}
