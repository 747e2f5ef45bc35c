/*
 * Contract with a single save for script-changed resource rows, returning the row id.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.resourceDynamic.JSChangedData;

public interface JSChangeDataRepository {

    public long save(JSChangedData changedData);
}
