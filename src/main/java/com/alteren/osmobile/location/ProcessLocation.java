/*
 * Turns a raw Location into a Coordinate. When a user is authenticated, it fills in bearing, user
 * login and authentication code, saves the coordinate unless one with the same system date exists,
 * and refreshes the widget. The static lastValidLocation is shared by all instances and holds the
 * previous fix, so the bearing is measured from it. Errors are logged to Crashlytics and the
 * coordinate is still returned.
 */
package com.alteren.osmobile.location;

import android.location.Location;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.WidgetProvider;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.CoordinateRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.PersistenceUtil;

public class ProcessLocation {

    /**
     * Stores location to retrieve the bearing
     */
    private static transient Location lastValidLocation;
    private final AuthenticationRepository authenticationRepository;
    private final CoordinateRepository coordinateRepository;

    private ProcessLocation() {
        this.authenticationRepository = RepositoryFactory.getInstance().createAuthenticationRepository();
        this.coordinateRepository = RepositoryFactory.getInstance().createCoordinateRepository();
    }

    public static ProcessLocation createProcessLocation() {
        return new ProcessLocation();
    }

    public Coordinate processLocation(Location location) {
        Coordinate currentCoodinate = Coordinate.createCoordinate(location);
        try {
            // On the first call the previous fix is seeded with the current one, so the first
            // bearing is measured from the fix to itself.
            if (lastValidLocation == null) {
                lastValidLocation = location;
            }
            // Without a stored authentication, the coordinate is returned with no user or bearing,
            // and lastValidLocation is not advanced.
            if (authenticationRepository.retrieveAuthentication() != null) {
                if (location != null) {
                    currentCoodinate.setBearing(lastValidLocation.bearingTo(location));
                } else {
                    currentCoodinate.setBearing(0f);
                }
                currentCoodinate.setUser(authenticationRepository.retrieveAuthentication().getUserLogin());
                currentCoodinate.setAuthenticationCode(PersistenceUtil.createAuthenticationCode());
                // A coordinate whose system date matches a stored one is not saved again, but the
                // widget is still refreshed.
                if (!coordinateRepository.hasCoordinateSameDate(currentCoodinate.getSystemDate())) {
                    coordinateRepository.save(currentCoodinate);
                }
                // The widget counts the coordinate just saved.
                if (location != null) {
                    WidgetProvider.updateMyself(ApplicationContext.getAppContext());
                }
                lastValidLocation = location;
            }
        } catch (Exception ex) {
            FirebaseCrashlyticsUtils.saveException(ex);
        }
        return currentCoodinate;
    }

}
