package com.alteren.osmobile;

import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;

/**
 * Told when a dynamic resource row is checked or unchecked.
 */
public interface OnSelectedChange {

    void onSelectedChange(int position, ResourceDataCard resourceDataCard, boolean isSelected);
}
