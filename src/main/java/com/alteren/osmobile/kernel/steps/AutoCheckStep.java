/*
 * A location-check step. It resolves a target, which is a single point or polygon from a task
 * variable, or else the task's own coordinates. It then decides arrival under one of two modes,
 * records the user's positions, and on completion stores a JSON route summary in the step
 * variable. APPROXIMATE mode counts as arrived when near or inside the target, and any other mode
 * inverts that test. getTargetLocation sets usePolygon, which the distance calls later pass to
 * DistanceUtils, so it should run first. ChangedLocation carries one location update through an
 * Android Parcel.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.ui.screens.DistanceStepActivity;
import com.alteren.osmobile.ui.screens.DistanceStepWithoutDisplayingMapActivity;
import com.alteren.osmobile.ui.screens.ProximityStepActivity;
import com.alteren.osmobile.ui.screens.ProximityStepWithoutDisplayingMapActivity;
import com.alteren.osmobile.util.DistanceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AutoCheckStep extends BasicStep {
    public static final String STARTFOREGROUND_ACTION = "com.alteren.osmobile.foregroundservice.action.startforeground";
    public static final String STOPFOREGROUND_ACTION = "com.alteren.osmobile.foregroundservice.action.stopforeground";

    public static final String ACTION_RESP = "com.alteren.osmobile.intent.action.MESSAGE_PROCESSED";

    public static final String LOCATION_PARAM = "locationParam";
    public static final String FINISH_ACTIVITY_PARAM = "finishActivity";
    private static final String TARGET_REGEX = "/";
    /**
     * A target with this many points or more is treated as a polygon.
     */
    private static final int MINIMUM_OF_LOCATIONS = 3;

    private Settings settings;
    /**
     * Recorded positions in arrival order. generateTransitionValue uses only the first and last
     * entries for distance and time, and all entries for the encoded path.
     */
    private List<LatitudeLongitude> locationsHistoric = new ArrayList<>();
    /**
     * Only getTargetLocation changes this, and only when the target comes from a task variable.
     */
    private boolean usePolygon = false;

    public AutoCheckStep(int id, HashMap<String, Integer> successors, String settingsJson) {
        super(id, AUTO_CHECK_STEP, successors);

        this.settings = DataSerializer.getInstance().toObject(settingsJson, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    public boolean isUsePolygon() {
        return usePolygon;
    }

    public void setUsePolygon(boolean usePolygon) {
        this.usePolygon = usePolygon;
    }

    @Override
    public String getTitle() {
        return settings.getTitle();
    }

    @Override
    public String getVariable() {
        return settings.getVariable();
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public Class<? extends Activity> getStepView() {
        // Any mode other than APPROXIMATE selects the distance screens, including 0 when the JSON
        // omits type.
        return settings.getMode() == Settings.APPROXIMATE ?
                createProximityActivity(settings) :
                createDistanceActivity(settings);
    }

    private Class<? extends Activity> createProximityActivity(Settings settings) {
        return settings.isShowInMap() ?
                ProximityStepActivity.class :
                ProximityStepWithoutDisplayingMapActivity.class;
    }

    private Class<? extends Activity> createDistanceActivity(Settings settings) {
        return settings.isShowInMap() ?
                DistanceStepActivity.class :
                DistanceStepWithoutDisplayingMapActivity.class;
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    public double getDistanceInMetersToTrigger() {
        return settings.getDistanceInMetersToTrigger();
    }

    /**
     * When the target setting names an existing task variable, that variable's value is parsed
     * into points, and usePolygon is set if there are at least three. Example: "1,2/3,4/5,6" gives
     * three points and a polygon. Otherwise the task's own latitude and longitude become the
     * single target.
     */
    public List<LatitudeLongitude> getTargetLocation() throws TargetNotAvailableException {
        String target = settings.getTarget();

        List<LatitudeLongitude> targetList = new ArrayList<>();

        if (isValidTarget(target)) {
            targetList.addAll(retrieveTargets(target));

            setUsePolygon(targetList.size() >= MINIMUM_OF_LOCATIONS);
        } else {
            targetList.add(retrieveTaskTarget());
        }

        return targetList;
    }

    private boolean isValidTarget(String target) {
        HashMap<String, String> vars = getTask().getVariableMap();

        // A null target, or a name absent from the task's variables, falls back to the task
        // coordinates instead of failing.
        return target != null && vars.containsKey(target);
    }

    private List<LatitudeLongitude> retrieveTargets(String target) throws TargetNotAvailableException {
        try {
            String localCoords = getTask().getVariableValue(target);
            // Points are separated by "/". One piece is a single point, three or more form a
            // polygon, and exactly two is rejected. Any failure inside the try is rethrown as
            // TargetNotAvailableException carrying the variable name. This includes a null value,
            // a bad number, or a point with fewer than two parts.
            List<String> targetCoordsSplit = Arrays.asList(localCoords.split(TARGET_REGEX));

            List<String[]> locations = new ArrayList<>();

            if (targetCoordsSplit.size() == 1) {
                String information = targetCoordsSplit.get(0);
                String[] latLong = getLatLong(information);

                locations.add(latLong);
            } else if (targetCoordsSplit.size() > 2) {
                locations.addAll(getPolygonLatLong(targetCoordsSplit));
            } else {
                throw new TargetNotAvailableException(target);
            }

            return createLatLongObjectList(locations);
        } catch (Exception e) {
            throw new TargetNotAvailableException(target);
        }
    }

    /**
     * A null or non-numeric task coordinate becomes a TargetNotAvailableException with no target
     * name.
     */
    private LatitudeLongitude retrieveTaskTarget() throws TargetNotAvailableException {
        try {
            String latitute = getTask().getLatitude();
            String longitude = getTask().getLongitude();

            return new LatitudeLongitude(Double.parseDouble(latitute), Double.parseDouble(longitude));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TargetNotAvailableException();
        }
    }

    private String[] getLatLong(String latLongString) throws Exception {
        return splitInLoc(latLongString, ",", ";");
    }

    private List<String[]> getPolygonLatLong(List<String> latLongStringList) throws Exception {
        List<String[]> latLongList = new ArrayList<>();

        for (String latLongString : latLongStringList) {
            String[] latLong = splitInLoc(latLongString, ",", ";");
            latLongList.add(latLong);
        }

        return latLongList;
    }

    /**
     * Each array supplies latitude at index 0 and longitude at index 1; any extra parts are
     * ignored.
     */
    private List<LatitudeLongitude> createLatLongObjectList(List<String[]> latLongList) {
        List<LatitudeLongitude> list = new ArrayList<>();

        for (String[] latLongArray : latLongList) {
            double latitude = Double.parseDouble(latLongArray[0]);
            double longitude = Double.parseDouble(latLongArray[1]);

            LatitudeLongitude latitudeLongitude = new LatitudeLongitude(latitude, longitude);

            list.add(latitudeLongitude);
        }

        return list;
    }

    /**
     * Separators are tried in the given order, and the first one present in the text is used for
     * the split. So "10.5,20.1" splits on the comma and "10.5;20.1" on the semicolon. Text with
     * neither separator throws.
     */
    private static String[] splitInLoc(String text, String... regex) throws Exception {

        for (String s : regex) {
            if (text.contains(s)) {
                return text.split(s);
            }
        }
        throw new Exception("Invalid Location as text = " + text);
    }

    public int getMode() {
        return settings.getMode();
    }

    public float getMaxAccuracyAllowed() {
        return settings.getMaxAccuracyAllowed();
    }

    /**
     * Both bounds are inclusive. Example: with a trigger of 50 m, a distance of 30 returns true in
     * APPROXIMATE mode and false otherwise, while 60 gives the reverse.
     */
    public boolean hasArrived(double distanceMeterToPoint) {
        if (getMode() == Settings.APPROXIMATE) {
            return distanceMeterToPoint <= getDistanceInMetersToTrigger();
        } else {
            return distanceMeterToPoint >= getDistanceInMetersToTrigger();
        }
    }

    /**
     * Applies the same inversion to DistanceUtils.stepIsArrived: APPROXIMATE returns its result,
     * and any other mode returns the negation.
     */
    public boolean hasArrived(List<Location> targetLocation, Location location) {
        boolean arrived = DistanceUtils.stepIsArrived(location, targetLocation);

        if (getMode() == Settings.APPROXIMATE) {
            return arrived;
        } else {
            return !arrived;
        }
    }

    @Override
    public void executeCurrentStep(Context context) {
        // The route summary JSON, or "" when nothing was recorded, becomes the value of the step's
        // variable.
        String value = generateTransitionValue();

        processInstance(settings.getVariable(), value, context);
    }

    @Override
    protected void disableFab(Context activity) {
        //AUTOCHECK STEP DOES NOT NEED DISABLE FAB
    }

    /**
     * Each call builds a new object. LatitudeLongitude keeps Object's identity equality, so
     * contains compares references and each fix is appended in the order it arrives.
     */
    public void saveCurrentLocation(Location location) {
        LatitudeLongitude latLong = new LatitudeLongitude();

        latLong.setLat(location.getLatitude());
        latLong.setLng(location.getLongitude());
        latLong.setTime(location.getTime());

        if (!locationsHistoric.contains(latLong)) {
            locationsHistoric.add(latLong);
        } else {
            int indexOfLocation = locationsHistoric.indexOf(latLong);
            locationsHistoric.set(indexOfLocation, latLong);
        }
    }

    /**
     * Returns "" when no location was saved. Otherwise distance is what DistanceUtils gives
     * between the first and last points only, converted to km, and intermediate points are not
     * summed. Time is in hours, so speed is km/h. Example: points 3 km apart and 30 minutes apart
     * give 0.5 h and 6.0.
     */
    public String generateTransitionValue() {
        if (locationsHistoric.isEmpty()) return "";

        LatitudeLongitude initialLocation = locationsHistoric.get(0);
        LatitudeLongitude finalLocation = locationsHistoric.get(locationsHistoric.size() - 1);

        double totalDistance = calculateDistanceTotal(initialLocation, finalLocation);

        Date initialDate = new Date(initialLocation.getTime());
        Date finalDate = new Date(finalLocation.getTime());

        double timeTotal = calculateTimeOfTheRoute(initialDate, finalDate);
        double averageSpeed = calculateSpeedAverage(totalDistance, timeTotal);

        String encodeLine = encodeLocations(locationsHistoric);

        AutoCheckData data = new AutoCheckData(encodeLine, initialDate, finalDate, averageSpeed);

        return DataSerializer.getInstance().toJson(data);
    }

    /**
     * Only latitude and longitude go into the polyline encoding; the timestamps are dropped.
     */
    public static String encodeLocations(List<LatitudeLongitude> data) {
        List<LatLng> listToEncode = new ArrayList<>();
        for (LatitudeLongitude location : data) {
            listToEncode.add(new LatLng(location.getLat(), location.getLng()));
        }
        return PolyUtil.encode(listToEncode);
    }

    private double calculateDistanceTotal(LatitudeLongitude initialLocation, LatitudeLongitude finalLocation) {
        return calculateDistanceBetweenTwoPoints(initialLocation, finalLocation) / 1000;
    }

    private double calculateTimeOfTheRoute(Date initialDate, Date finalDate) {
        // Milliseconds are divided by 60000.0 to get minutes, then by 60 to get hours. Example:
        // 1,800,000 ms gives 30 minutes, then 0.5 hours.
        return ((finalDate.getTime() - initialDate.getTime()) / 60000.0) / 60;
    }

    private double calculateSpeedAverage(double distanceTotal, double timeTotal) {
        // A single recorded point, or equal timestamps, gives zero time, so 0 is returned instead
        // of dividing.
        if (timeTotal == 0) return 0;
        return distanceTotal / timeTotal;
    }

    public double calculateDistanceNeeded(Location location, List<Location> target) {
        return calculateDistanceBetweenTwoPoints(target, location);
    }

    /**
     * Passes the mode and usePolygon to DistanceUtils, so the result depends on getTargetLocation
     * having run for this target.
     */
    private double calculateDistanceBetweenTwoPoints(List<Location> target, Location location) {
        return DistanceUtils.getDistanceInMeters(location, target, getMode(), isUsePolygon());
    }

    private static double calculateDistanceBetweenTwoPoints(LatitudeLongitude initialLocation, LatitudeLongitude finalLocation) {
        return DistanceUtils.getDistanceInMeters(initialLocation.getLat(), initialLocation.getLng(), finalLocation.getLat(), finalLocation.getLng());
    }

    public static class Settings {

        public static final int APPROXIMATE = 1;
        public static final int DISTANCE = 2;

        private String title;
        private String variable;
        private String script;

        @JsonProperty("isShowinMap")
        private boolean showInMap;

        @JsonProperty("distanceinMeterTrigger")
        private double distanceInMetersToTrigger;

        @JsonProperty("target")
        private String target;

        @JsonProperty("type")
        private int mode;

        /**
         * Stays 100 when the settings JSON has no precision key.
         */
        @JsonProperty("precision")
        private float maxAccuracyAllowed = 100;

        private boolean generateTransition = true;

        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public String getScript() {
            return script;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public boolean isShowInMap() {
            return showInMap;
        }

        public void setShowInMap(boolean showInMap) {
            this.showInMap = showInMap;
        }

        public double getDistanceInMetersToTrigger() {
            return distanceInMetersToTrigger;
        }

        public void setDistanceInMetersToTrigger(double distanceToTrigger) {
            this.distanceInMetersToTrigger = distanceToTrigger;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public float getMaxAccuracyAllowed() {
            return maxAccuracyAllowed;
        }

        public void setMaxAccuracyAllowed(float accuracityAllowed) {
            this.maxAccuracyAllowed = accuracityAllowed;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }

    /**
     * The route summary that generateTransitionValue serializes to JSON. The no-argument
     * constructor and setters let it be filled field by field.
     */
    public static class AutoCheckData {
        private String locationsEncode;
        private Date initialDate;
        private Date finalDate;
        private double speedAverage;

        public AutoCheckData() {
        }

        public AutoCheckData(String locationsEncode, Date initialDate, Date finalDate, double speedAverage) {
            this.locationsEncode = locationsEncode;
            this.initialDate = initialDate;
            this.finalDate = finalDate;
            this.speedAverage = speedAverage;
        }

        public String getLocationsEncode() {
            return locationsEncode;
        }

        public void setLocationsEncode(String locationsEncode) {
            this.locationsEncode = locationsEncode;
        }

        public Date getInitialDate() {
            return initialDate;
        }

        public void setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
        }

        public Date getFinalDate() {
            return finalDate;
        }

        public void setFinalDate(Date finalDate) {
            this.finalDate = finalDate;
        }

        public double getSpeedAverage() {
            return speedAverage;
        }

        public void setSpeedAverage(double speedAverage) {
            this.speedAverage = speedAverage;
        }
    }

    /**
     * time holds Location.getTime() milliseconds when set by saveCurrentLocation. The two-argument
     * constructor leaves it at 0.
     */
    public static class LatitudeLongitude {
        private double lat;
        private double lng;
        private long time;

        public LatitudeLongitude(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public LatitudeLongitude() {
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        @Override
        public String toString() {
            return "LatitudeLongitude{" +
                    "lat=" + lat +
                    ", lng=" + lng +
                    ", time=" + time +
                    '}';
        }
    }

    public static class TargetNotAvailableException extends Exception {
        /**
         * Stays null when the failure came from the task's own coordinates rather than a named
         * variable.
         */
        String target = null;

        public TargetNotAvailableException() {
        }

        public TargetNotAvailableException(String target) {
            this.target = target;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Parcelable wrapper for one location update. writeToParcel and the Parcel constructor must
     * keep the same order: user location, target list, then distance.
     */
    public static class ChangedLocation implements Parcelable {
        public static final String PARAM_LOCATION = "changedLocation";
        private Location userLocation;
        private List<Location> targetLocation;
        private double distance;


        public ChangedLocation(Location userLocation, List<Location> targetLocation, double distance) {
            this.userLocation = userLocation;
            this.targetLocation = targetLocation;
            this.distance = distance;
        }


        public ChangedLocation() {
        }

        public Location getUserLocation() {
            return userLocation;
        }

        public void setUserLocation(Location userLocation) {
            this.userLocation = userLocation;
        }

        public List<Location> getTargetLocation() {
            return targetLocation;
        }

        public void setTargetLocation(List<Location> targetLocation) {
            this.targetLocation = targetLocation;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.userLocation, flags);
            dest.writeList(this.targetLocation);
            dest.writeDouble(this.distance);
        }

        protected ChangedLocation(Parcel in) {
            this.userLocation = in.readParcelable(Location.class.getClassLoader());

            // The Location class loader is passed so the list's Location entries can be read back.
            this.targetLocation = in.readArrayList(Location.class.getClassLoader());

            this.distance = in.readDouble();
        }

        public static final Parcelable.Creator<ChangedLocation> CREATOR = new Parcelable.Creator<ChangedLocation>() {
            @Override
            public ChangedLocation createFromParcel(Parcel source) {
                return new ChangedLocation(source);
            }

            @Override
            public ChangedLocation[] newArray(int size) {
                return new ChangedLocation[size];
            }
        };
    }
}
