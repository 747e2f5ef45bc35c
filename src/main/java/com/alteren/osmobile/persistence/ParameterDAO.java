/*
 * Treats Parameter as a single-row table: reads use the first stored row or a blank Parameter, and
 * save gives a differing Parameter the stored row's id.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.List;

public class ParameterDAO extends BaseDAOOS<Parameter> implements ParameterRepository {

	private static volatile ParameterDAO instance;

	public ParameterDAO(Context context) {
		super(context);
	}

	public static ParameterDAO getInstance(Context context) {
		if (instance == null) {
			instance = new ParameterDAO(context);
		}
		return instance;
	}

	@Override
	public Class<Parameter> getEntityClass() {
		return Parameter.class;
	}

	@Override
	public Parameter retrieveParameter() {
		List<Parameter> all = getAllElements();

		Parameter parameter = new Parameter();

		if (!all.isEmpty()) {
			parameter = all.get(0);
		}

		return parameter;
    }

    @Override
    public long save(Parameter entitie) {
        Parameter parameter = retrieveParameter();
        // A Parameter that differs from the stored one takes its id before saving; on an empty
        // table that is the id a new Parameter carries.
        if (!entitie.equals(parameter)) {
            entitie.setId(parameter.getId());
        }
        return super.save(entitie);
    }

    @Override
	public boolean hasParameter() {
		boolean result = false;
		try {
			// A failing count() is reported if it is an Exception or silently swallowed otherwise,
			// and the answer stays false.
			result = count() > 0;
		} catch (Exception e) {
			FirebaseCrashlyticsUtils.saveException(e);
		} catch (Throwable ignored) {
		}

		return result;
	}

}
