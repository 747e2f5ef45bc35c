/*
 * Binds each offline model description to a list row. A recycled row view is reused when given;
 * otherwise the layout from layoutItemID() is inflated. Only the model name is written into the
 * row, and subclasses swap the row layout by overriding layoutItemID().
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteren.osmobile.ui.vo.OfflineModelDescription;

import java.util.List;

public class OfflineModelAdapter extends BaseCustomAdapter<OfflineModelDescription> {

    public OfflineModelAdapter(Activity context, List<OfflineModelDescription> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            itemView = vi.inflate(layoutItemID(), null);
        }
        // Position indexes the adapter's data list directly, so it must lie within that list.
        final OfflineModelDescription model = data.get(position);

        ((TextView) itemView.findViewById(R.id.menu_name)).setText(model.getModelName());

        return itemView;
    }

    public int layoutItemID(){
        return R.layout.offline_model_item_map;
    }
}
