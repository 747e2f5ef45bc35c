/*
 * Contract for saving mobile tasks, listing them all and deleting several by their ids.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.MobileTask;

import java.util.List;

public interface MobileTaskRepository {

    public long save(MobileTask mobileTask);

    public void delete(long[] ids);

    public List<MobileTask> retrieveAll();
}
