/*
 * Shows a list of ObservationLabel items as rows with a title and a value. A long press on a row
 * copies its value to the clipboard and shows the value in a toast.
 */
package com.alteren.osmobile.ui.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.ui.vo.ObservationLabel;
import com.alteren.osmobile.util.TextUtil;

import java.util.List;

public class ObservationArrayAdapter extends ArrayAdapter<ObservationLabel> {
	/**
	 * Label passed along with the copied text to the clipboard.
	 */
	private static final String LABEL = "description";
	private List<ObservationLabel> items;
	private Context context;
	private int resourceLayout;

	public ObservationArrayAdapter(int resource, List<ObservationLabel> objects, Context context) {
		super(context, resource, objects);

		this.items = objects;
		this.context = context;
		resourceLayout = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(context);
			// A recycled row is reused as it is. Each call sets the texts and the listener again,
			// so a reused row never copies the previous item's value.
			convertView = li.inflate( resourceLayout, null);
		}

		((TextView) convertView.findViewById(R.id.task_detail_observation_title)).setText(items.get(position).getTitle());
		TextView txtObservation = ((TextView) convertView.findViewById(R.id.task_detail_observation));
		final String observationText = items.get(position).getValue();
		txtObservation.setText(observationText);

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				TextUtil.copyToClipboard(observationText, LABEL);
				Toast.makeText(context, observationText, Toast.LENGTH_SHORT).show();
				// Returning false leaves the long press unconsumed, so other handlers can still
				// react to it.
				return false;
			}
		});
		
		return convertView;
	}
}
