package com.alteren.osmobile.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * A team member (type 0) or customer (type 1) placed on the map, as sent by
 * Movement/GetLocationsByTeam or built from a saved customer. Precision is the accuracy radius in
 * meters and color an optional "#rrggbb". Two markers are the same when type and id match, so a new
 * download moves the marker already shown.
 */
public class PrimeMarker {

    private int id;
    private String description;
    private double latitude;
    private double longitude;
    private double precision;
    private int type;
    private String color;

    public PrimeMarker() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    /**
     * Text drawn on the marker icon: the initials of the first two words of the description, or
     * the id when there is no description. "Ana Maria Souza" gives "AM".
     */
    public String retrieveIdentifier() {
        if (description == null || description.trim().isEmpty()) {
            return String.valueOf(id);
        }
        StringBuilder initials = new StringBuilder();
        for (String word : description.trim().split("\\s+")) {
            initials.append(word.charAt(0));
            if (initials.length() == 2) {
                break;
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    public LatLng retrieveLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Info-window line under the description: the coordinates as "lat, lng".
     */
    public String retrieveSnippet() {
        return latitude + ", " + longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PrimeMarker other = (PrimeMarker) obj;
        return id == other.id && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * id + type;
    }
}
