/*
 * Contract for saving coordinates, counting them in several ways, checking for one with a given
 * date and deleting coordinates by id.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Coordinate;

import java.util.List;

public interface CoordinateRepository {

    public long save(Coordinate coordinate);

    public List<Coordinate> retrieveAll();

    public int retrieveNumberOfCoordinates();

    public int countOfValidLocations();

    public Boolean hasCoordinateSameDate(long systemDate);

    public int count();

    public void deleteByIds(long[] ids);
}
