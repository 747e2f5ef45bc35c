/*
 * Contract for loading and saving the Parameter record and checking whether one exists.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Parameter;

public interface ParameterRepository {

    public Parameter retrieveParameter();

    public long save(Parameter parameter);

    public boolean hasParameter();
}
