/*
 * Keeps a set of forms keyed by an integer order, for lookups in both directions and for gathering
 * variable names across forms. JSON can supply the map under either "forms" or "grids".
 * getGridAsList sorts by form id, not by the order key, so the two orderings can differ.
 */
package com.alteren.osmobile.ui.grid.component;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FormGroup {

    @JsonAlias({"forms", "grids"})
    private HashMap<Integer, Form> grids = new HashMap<Integer, Form>();
    private String title;

    @JsonIgnore
    public Integer getOrderByGrid(Form form) {
        return getKeyByValue(grids, form);
    }

    @JsonIgnore
    public Form getGridByOrder(Integer order) {
        // Fails loudly instead of returning null, so callers must use only order keys that were
        // put.
        Form result = grids.get(order);
        if (null == result) {
            throw new IllegalArgumentException("No grids found for: " + order);
        }
        return result;
    }

    public void putGrid(Integer order, Form grid) {
        grids.put(order, grid);
    }

    @JsonIgnore
    public int getMaxGrids() {
        return grids.size();
    }

    public HashMap<Integer, Form> getGrids() {
        return grids;
    }

    public void setGrids(HashMap<Integer, Form> grids) {
        this.grids = grids;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Integer> getGridIds() {
        // Ids follow HashMap key iteration order, not sorted order.
        List<Integer> gridIds = new ArrayList<>();

        Set<Integer> keySet = grids.keySet();
        for (Integer key : keySet) {
            Form grid = grids.get(key);
            gridIds.add(grid.getId());
        }

        return gridIds;
    }

    @JsonIgnore
    public List<Form> getGridAsList() {
        List<Form> listGrids = new ArrayList<Form>(grids.values());
        // Sorts with Form.compareTo, so any form with a null id makes this throw.
        Collections.sort(listGrids);

        return listGrids;
    }

    public Set<String> retrieveVariableNames() {
        Set<String> variableNames = new TreeSet<String>();
        for (Form grid : getGridAsList()) {
            variableNames.addAll(grid.retrieveValuableVariableNames());
        }

        return variableNames;
    }

    @JsonIgnore
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
