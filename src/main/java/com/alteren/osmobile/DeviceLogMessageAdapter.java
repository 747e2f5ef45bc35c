/*
 * Turns a list of DeviceLogMessage records into list rows, where each row shows the message text
 * of the record at its position in a single text view.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteren.osmobile.model.DeviceLogMessage;

import java.util.List;

public class DeviceLogMessageAdapter extends BaseCustomAdapter<DeviceLogMessage> {

	public DeviceLogMessageAdapter(Activity activity, List<DeviceLogMessage> data) {
		super(activity, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		DeviceLogMessage logMessage = data.get(position);
		// A recycled row is reused as it is, and only a missing row is inflated. It is inflated
		// without a parent, so the layout's own root gives the row its size.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.device_log_message_item, null);
		}

		TextView textViewLog = (TextView) convertView.findViewById(R.id.text_view_log);

        textViewLog.setText(logMessage.getMessageText());
		
		return convertView;
	}

}
