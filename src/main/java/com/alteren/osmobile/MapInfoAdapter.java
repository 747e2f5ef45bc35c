/*
 * Supplies only the inner contents of the info window. getInfoWindow returns null, so the map
 * draws its default frame and then calls getInfoContents. A null from getInfoContents makes the
 * map fall back to the marker's own title and snippet. The marker-to-task map is kept by reference
 * and read on each call, so markers added to it later also show task contents.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.alteren.osmobile.model.Task;

import java.util.HashMap;

/**
 * Info window of the task markers on the map: workflow name, task title and address inside the
 * default window frame. Markers that carry no task keep the default title and snippet.
 */
public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;
    private final HashMap<Marker, Task> hashMapMarkerTask;

    public MapInfoAdapter(Context context, HashMap<Marker, Task> hashMapMarkerTask) {
        this.context = context;
        this.hashMapMarkerTask = hashMapMarkerTask;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getInfoContents(Marker marker) {
        Task task = hashMapMarkerTask.get(marker);
        if (task == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.map_info_window, null);
        ((TextView) view.findViewById(R.id.text_view_info_workflow)).setText(task.retrieveWorkflowName());
        ((TextView) view.findViewById(R.id.text_view_info_title)).setText(Html.fromHtml(task.getTitle()));
        TextView textViewAddress = (TextView) view.findViewById(R.id.text_view_info_address);
        String address = task.getAddress(false);
        // A task with no address shows only workflow and title; getAddress(false) has to give an
        // empty string here, not null.
        if (address.isEmpty()) {
            textViewAddress.setVisibility(View.GONE);
        } else {
            textViewAddress.setText(address);
        }
        return view;
    }
}
