/*
 * Contract for listing Lbs records, finding one by id, counting them and deleting by ids.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Lbs;

import java.util.List;

public interface LbsRepository {

    public List<Lbs> retrieveAll();

    public Lbs findLbsById(long id);

    public int retrieveNumberOfLbs();

    public void deleteByIds(long[] ids);
}
