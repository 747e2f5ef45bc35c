/*
 * Keeps the parent's row binding but uses the OS row layout, because the inherited getView asks
 * layoutItemID() which layout to inflate.
 */
package com.alteren.osmobile;

import android.app.Activity;

import com.alteren.osmobile.ui.vo.OfflineModelDescription;

import java.util.List;

public class OfflineModelAdapterOS extends OfflineModelAdapter {

    public OfflineModelAdapterOS(Activity context, List<OfflineModelDescription> items) {
        super(context, items);
    }

    public int layoutItemID(){
        return R.layout.offline_model_item_os;
    }
}
