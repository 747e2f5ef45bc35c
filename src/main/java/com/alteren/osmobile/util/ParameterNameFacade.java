/*
 * Reads display names from the stored parameters and uses string resources instead when a name is
 * null or empty.
 */
package com.alteren.osmobile.util;

import android.content.Context;

import com.alteren.osmobile.R;
import com.alteren.osmobile.persistence.RepositoryFactory;

public class ParameterNameFacade {

    public static String getParameterName(Context context) {

        String parameterOsListName = RepositoryFactory.getInstance().createParameterRepository()
                .retrieveParameter().getTaskListName();
        // No try/catch here, unlike in getApplicationTitle, so an exception while reading the
        // parameter reaches the caller.
        if (parameterOsListName == null || parameterOsListName.length() == 0) {
            parameterOsListName = context.getString(R.string.parameter_os_list_name_default);
        }

        return parameterOsListName;
    }

    public static String getApplicationTitle(Context context) {

        String title = "";

        try {
            title = RepositoryFactory.getInstance().createParameterRepository()
                    .retrieveParameter().getApplicationTitle();
        } catch (Exception e) {
            title = context.getString(R.string.app_name);
        }

        if (title == null || title.length() == 0) {
            title = context.getString(R.string.app_name);
        }

        return title;
    }

}
