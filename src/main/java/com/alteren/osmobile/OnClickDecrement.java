package com.alteren.osmobile;

import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;

/**
 * Receives the "decrement" click of a dynamic resource row.
 */
public interface OnClickDecrement {

    void onClickDecrement(int position, ResourceDataCard resourceDataCard);
}
