/*
 * Holds the latitude and longitude of one geocoding point.
 */
package com.alteren.osmobile.communication.googleservices.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A point of a geocoding answer: {"lat":double,"lng":double}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Localizacao implements Serializable {

    /**
     * A key missing from the JSON leaves its coordinate at 0.0.
     */
    private double lat;
    private double lng;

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
}
