package com.alteren.osmobile;

import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;

/**
 * Receives the "edit" click of a dynamic resource row.
 */
public interface OnEditClick {

    void onClickEdit(int position, ResourceDataCard resourceDataCard);
}
