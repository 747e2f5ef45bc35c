/*
 * A cell that only inflates the text_view layout as a visual divider; it ignores the variable map
 * and holds no value.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alteren.osmobile.R;

import java.util.Map;

public class CellSeparator extends Cell {
    @Override
    @JsonIgnore
    protected View generateView(Context context, Map<String, String> varAndValuesMap) {
        // Inflated without a parent, so attaching it and its layout parameters are left to the
        // caller.
        return LayoutInflater.from(context).inflate(R.layout.text_view, null);
    }
}
