/*
 * Turns each MenuItem into a menu row showing its icon resource and its description text, using
 * the activity and data list held by BaseCustomAdapter.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SettingMenuAdapter extends BaseCustomAdapter<MenuItem> {

	public SettingMenuAdapter(Activity activity, List<MenuItem> data) {
		super(activity, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// menu_item is inflated only when no recycled row is passed in; a reused row just gets its
		// icon and text overwritten for the new position.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(R.layout.menu_item, null);

		MenuItem menuItem = data.get(position);
		ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.image_view_menu);
		imageViewMenu.setImageResource(menuItem.getImageRes());

		TextView textViewDescription = (TextView) convertView.findViewById(R.id.text_view_description);
		textViewDescription.setText(menuItem.getDescription());

		return convertView;
	}

}
