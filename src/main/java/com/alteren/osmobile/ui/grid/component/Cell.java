/*
 * Abstract base for the grid's form cells. Jackson reads a cell from JSON, picks the subclass by
 * its "type" property and fills varName, label, span and cleanVar through the setters. createView
 * asks the subclass to build its widget from a map of variable names to current values and keeps
 * the result. getView and the enable, disable and disappear actions then act on that widget, so
 * createView must run before any of them. Subclasses report edits through the change listener,
 * which is kept out of the JSON and is supplied by constructor or setter.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.alteren.osmobile.util.TextUtil;

import java.util.Map;

/**
 * The "type" value in the JSON selects the subclass; for example, "type": "3" yields a
 * CellEditText, and a value not listed here maps to no subclass.
 */
@JsonSubTypes({
    @JsonSubTypes.Type(value = CellTextView.class, name = "1"),
    @JsonSubTypes.Type(value = CellButton.class, name = "2"),
    @JsonSubTypes.Type(value = CellEditText.class, name = "3"),
    @JsonSubTypes.Type(value = CellSpinner.class, name = "4"),
    @JsonSubTypes.Type(value = CellRadioGroupButton.class, name = "5"),
    @JsonSubTypes.Type(value = CellCheckBox.class, name = "6"),
    @JsonSubTypes.Type(value = CellImageView.class, name = "7"),
    @JsonSubTypes.Type(value = CellSeparator.class, name = "8"),
    @JsonSubTypes.Type(value = CellEditTextLabel.class, name = "9")
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class Cell {

    // Public and non-final, so any code can reassign it; the radio group cell returns it to mean
    // "no selection".
    public static String EMPTY = "";

    @JsonIgnore
    protected CellValueChangeListener cellValueChangeListener;
    // Holds the widget from the latest createView call and stays null until then.
    private View view;

    private String varName;
    private String label;
    private int span;
    private boolean cleanVar;

    public CellValueChangeListener getCellValueChangeListener() {
        return cellValueChangeListener;
    }

    public void setCellValueChangeListener(CellValueChangeListener cellValueChangeListener) {
        this.cellValueChangeListener = cellValueChangeListener;
    }

    public Cell() {
    }

    public Cell(final CellValueChangeListener cellValueChangeListener) {
        this.cellValueChangeListener = cellValueChangeListener;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }


    public String getLabel() {
        // The stored label goes through TextUtil.putInterpolationString on every read, so callers
        // get the processed text rather than the raw JSON value.
        return TextUtil.putInterpolationString(label);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public boolean isCleanVar() {
        return cleanVar;
    }

    public void setCleanVar(boolean cleanVar) {
        this.cleanVar = cleanVar;
    }

    @JsonIgnore
    public View createView(Context context, Map<String, String> varAndValuesMap) {
        // Each call builds a new widget and replaces the stored one, so later actions apply only
        // to the most recent view.
        view = generateView(context, varAndValuesMap);
        return view;
    }

    @JsonIgnore
    public View getView() {
        return view;
    }

    @JsonIgnore
    protected abstract View generateView(Context context, Map<String, String> varAndValuesMap);

    @JsonIgnore
    protected void generateViewSeparator(ViewGroup viewGroup, Context context) {
        View viewSeparator = new View(context);
        Resources r = context.getResources();

        // Converts 5dp to pixels for the current screen density; at a density of 2.0 this gives
        // 10px.
        float marginTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                r.getDisplayMetrics());
        float marginBottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                r.getDisplayMetrics());

        LinearLayout.LayoutParams viewSeparatorLayoutParamsFinal = new LinearLayout
                .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);


        // The left and right margins are 5 raw pixels, while top and bottom use the
        // density-converted values; the height of 1 in the layout params is also in raw pixels.
        viewSeparatorLayoutParamsFinal.setMargins(5, Math.round(marginTopPx), 5, Math.round(marginBottomPx));

        viewSeparator.setLayoutParams(viewSeparatorLayoutParamsFinal);
        viewSeparator.setBackgroundColor(Color.parseColor("#B3B3B3"));
        viewGroup.addView(viewSeparator);
    }

    @JsonIgnore
    public void actionEnabled(boolean undo) {
        if (undo) {
            view.setEnabled(false);
        } else {
            view.setEnabled(true);
        }
    }

    @JsonIgnore
    public void actionDisable(boolean undo) {
        if (undo) {
            view.setEnabled(true);
        } else {
            view.setEnabled(false);
        }
    }

    @JsonIgnore
    public void actionActionDisappear(boolean undo) {
        // The parent is hidden too so that the cell's container collapses as well; the view must
        // already be attached, otherwise the parent is null.
        View viewLayout = (View) view.getParent();

        if (undo) {
            view.setVisibility(View.VISIBLE);
            viewLayout.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
            viewLayout.setVisibility(View.GONE);
        }

    }

    protected boolean isEmpty(String value) {
        // Text made only of whitespace counts as empty; for example, "  " returns true.
        return value == null || value.trim().length() == 0;
    }

    public String getTitle(Map<String, String> varAndValuesMap) {
        String varValue = varAndValuesMap.get(getVarName());
        // Falls back to the label only when the value is missing or ""; unlike isEmpty, a value of
        // " " is shown as it is.
        return varValue == null || varValue.isEmpty() ? getLabel() : varValue;
    }

}
