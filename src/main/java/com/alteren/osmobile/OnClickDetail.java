package com.alteren.osmobile;

import com.alteren.osmobile.model.ProductivityGroup;

/**
 * Receives the "details" click of a productivity row.
 */
public interface OnClickDetail {

    void onClick(ProductivityGroup productivityGroup);
}
