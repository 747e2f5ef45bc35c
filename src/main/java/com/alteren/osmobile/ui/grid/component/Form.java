/*
 * Holds one form's cells grouped by line number, along with its validations and rules, and derives
 * variable names, values and validation results from the cells that implement CellValuable. put
 * appends cells to per-line lists. getAllCells and getValuablesCells flatten those lists, and
 * every lookup, validation and variable-map method builds on that flattened view, so they see
 * cells in HashMap iteration order, not line order. Validation type 1 is a required field and type
 * 3 requires at least one of a group to be filled. equals, hashCode and compareTo depend only on
 * id.
 */
package com.alteren.osmobile.ui.grid.component;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.kernel.ApplicationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Form implements Comparable<Form> {

    private Integer id;
    private String title;
    /**
     * Keys are line numbers; each list keeps that line's cells in the order put added them.
     */
    private Map<Integer, List<Cell>> mapCell = new HashMap<Integer, List<Cell>>();
    private List<GridValidation> validationList = new ArrayList<GridValidation>();
    private List<GridRule> rules = new ArrayList<GridRule>();

    public List<GridRule> getRules() {
        return rules;
    }

    public void setRules(List<GridRule> rules) {
        this.rules = rules;
    }

    public List<GridValidation> getValidationList() {
        return validationList;
    }

    public void setValidationList(List<GridValidation> validationList) {
        this.validationList = validationList;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<Integer, List<Cell>> getMapCell() {
        return mapCell;
    }

    public void setMapCell(Map<Integer, List<Cell>> mapCell) {
        this.mapCell = mapCell;
    }

    @JsonIgnore
    public void put(Integer line, Cell cell) {
        List<Cell> list = mapCell.get(line);
        if (list == null) {
            list = new ArrayList<Cell>();
            list.add(cell);
        } else {
            list.add(cell);
        }
        // Storing the list again matters only when it was just created; for an existing list it
        // puts back the same reference.
        mapCell.put(line, list);
    }

    @JsonIgnore
    public List<CellValuable> getValuablesCells() {
        List<CellValuable> listValuableCells = new ArrayList<CellValuable>();
        // Cells come out line by line in HashMap iteration order, which is not guaranteed to be
        // ascending by line number.
        for (List<Cell> listCells : mapCell.values()) {
            for (Cell cell : listCells) {
                if (cell instanceof CellValuable) {
                    listValuableCells.add((CellValuable) cell);
                }
            }
        }
        return listValuableCells;
    }

    @JsonIgnore
    public List<Cell> getAllCells() {
        List<Cell> allCells = new ArrayList<Cell>();
        for (List<Cell> listCells : mapCell.values()) {
            allCells.addAll(listCells);
        }
        return allCells;
    }

    /**
     * Each matching cell appears once, in flattened order, however often or in whatever order its
     * name appears in varNames.
     */
    public List<Cell> getCellByNames(List<String> varNames) {
        List<Cell> allCells = new ArrayList<Cell>();
        for (Cell cell : getAllCells()) {
            if (varNames.contains(cell.getVarName())) {
                allCells.add(cell);
            }
        }
        return allCells;
    }

    @JsonIgnore
    public boolean performValidationsRequiredField(Map<String, String> varAndValuesMap) {
        for (GridValidation gridValidation : validationList) {
            int validationType = gridValidation.getValidationType();
            String varName = gridValidation.getVarName();

            // 1 = required field
            if (validationType == 1) {
                String value = varAndValuesMap.get(varName);
                if (value == null || value.equals("")) {
                    return false;
                }
            }
        }

        return true;
    }

    @JsonIgnore
    public List<String> performValidationsAndGetLabelsFailedOnValidation() {
        List<String> fieldNames = new ArrayList<String>();

        List<CellValuable> listValuableCells = getValuablesCells();
        for (GridValidation gridValidation : validationList) {
            CellValuable cellFailedInValidation = null;
            int validationType = gridValidation.getValidationType();
            String varName = gridValidation.getVarName();
            List<String> listOfVarNames = gridValidation.getListOfVarNames();
            // 1 = required field, 3 = required at least one
            if (validationType == 1) {
                // On this path only a value equal to "" counts as unfilled; a null value does not
                // select a cell.
                cellFailedInValidation = getCellFailedInValidationByVarName(varName, listValuableCells);

            } else if (validationType == 3) {
                List<CellValuable> cells = getCellsByVarName(listOfVarNames, listValuableCells);
                boolean anyFilled = false;
                for (CellValuable cell : cells) {
                    String value = cell.getValue();
                    if (value != null && !value.equals("")) {
                        anyFilled = true;
                    }
                }
                // A group whose names match no cells passes. Otherwise the first matching cell, in
                // listOfVarNames order, is marked failed on behalf of the whole group.
                if (!anyFilled && !cells.isEmpty()) {
                    cellFailedInValidation = cells.get(0);
                }
            }

            if (cellFailedInValidation != null) {
                cellFailedInValidation.performValidationFailed();
                fieldNames.add(cellFailedInValidation.getLabel());
            }
        }

        return fieldNames;
    }

    @JsonIgnore
    private CellValuable getCellFailedInValidationByVarName(String varName, List<CellValuable> listValuableCells) {
        // The variable map is rebuilt from all valuable cells on every call, once per type-1
        // validation.
        HashMap<String, String> varAndValuesMap = generateVarValues(listValuableCells);
        String value = varAndValuesMap.get(varName);
        // When several cells share varName, the map holds the last one's value, yet the first
        // matching cell is the one returned.
        if (value != null && value.equals("")) {
            for (CellValuable cellValuable : listValuableCells) {
                if (varName.equals(cellValuable.getVarName())) {
                    return cellValuable;
                }
            }
        }

        return null;
    }

    private List<CellValuable> getCellsByVarName(List<String> varNames, List<CellValuable> listValuableCells) {
        List<CellValuable> result = new ArrayList<CellValuable>();
        // Result order follows varNames, and a name listed twice adds its cells twice.
        for (String var : varNames) {
            for (CellValuable cellValuable : listValuableCells) {
                if (var.equals(cellValuable.getVarName())) {
                    result.add(cellValuable);
                }
            }
        }

        return result;
    }


    @JsonIgnore
    public HashMap<String, String> generateVarValues() {
        List<CellValuable> listValuableCells = getValuablesCells();

        return generateVarValues(listValuableCells);
    }

    @JsonIgnore
    public HashMap<String, String> generateVarValues(List<CellValuable> listValuableCells) {
        HashMap<String, String> varAndValuesMap = new HashMap<String, String>();
        for (CellValuable valuableCell : listValuableCells) {
            String var = valuableCell.getVarName();
            String value = valuableCell.getValue();
            varAndValuesMap.put(var, value);

            Log.i("VALORES GERADOS", "Var: " + var + " Value: " + value);
        }

        return varAndValuesMap;
    }

    public Set<String> retrieveValuableVariableNames() {
        // TreeSet removes duplicate names and keeps them sorted alphabetically.
        Set<String> result = new TreeSet<String>();

        List<CellValuable> valuablesCells = getValuablesCells();

        for (CellValuable cellValuable : valuablesCells) {
            result.add(cellValuable.getVarName());
        }

        return result;
    }

    /**
     * Counts answers from the application's task variable map, not from the cells' own values. Two
     * cells sharing a variable name each add one when that name has a non-empty value.
     */
    public int numberOfFieldsAnswer() {
        HashMap<String, String> varMap = ApplicationModel.getOsApplicationInstance().retrieveTaskVariableMap();
        int result = 0;

        for (CellValuable cellValuable : getValuablesCells()) {
            String value = varMap.get(cellValuable.getVarName());
            if (value != null && value.length() > 0) {
                result++;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only id, so a form with a null id hashes to 31 (31 * 1 + 0), matching equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Form other = (Form) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int compareTo(Form another) {
        // Orders by id; a null id on either side throws NullPointerException from
        // Integer.compareTo.
        return this.id.compareTo(another.getId());
    }
}
