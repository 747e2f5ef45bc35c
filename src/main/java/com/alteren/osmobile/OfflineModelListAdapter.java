package com.alteren.osmobile;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.alteren.osmobile.model.Workflow;

import java.util.List;

/**
 * Rows of OfflineModelList: each workflow's name (Workflow.toString) in the menu_name view of the
 * OS item layout. The search bar filters on the same text.
 */
public class OfflineModelListAdapter extends ArrayAdapter<Workflow> {

    public OfflineModelListAdapter(Activity context, List<Workflow> workflows) {
        super(context, R.layout.offline_model_item_os, R.id.menu_name, workflows);
    }
}
