/*
 * Renders the cell as a read-only label showing the title resolved from the value map, passed
 * through TextUtil.putInterpolationString.
 */
package com.alteren.osmobile.ui.grid.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.util.TextUtil;

import java.util.Map;

public class CellTextView extends Cell {

    public CellTextView() {
        super();
    }

    @Override
    public View generateView(Context context, Map<String,String> values) {
        // Inflated without a parent, so the returned view is not attached to any layout yet.
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.text_view, null);
        String asString = getTitle(values);

        textView.setText(TextUtil.putInterpolationString(asString));

        return textView;
    }
}
