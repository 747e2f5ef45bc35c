/*
 * Jackson-mapped root of a geocoding answer. AddressRequestResult stores the whole object as
 * bytes, and MapActivity reads only the first element of results.
 */
package com.alteren.osmobile.communication.googleservices.model.geocode;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding answer: {"results":[ResultRequestGeocode], ...}; other keys (status, ...) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultCompleteGeocode implements Serializable {

    /**
     * Starts as an empty list, so a body with no "results" key keeps an empty list, which
     * MapActivity shows as "no results are found".
     */
    private List<ResultRequestGeocode> results = new ArrayList<>();

    public List<ResultRequestGeocode> getResults() {
        return results;
    }

    public void setResults(List<ResultRequestGeocode> results) {
        this.results = results;
    }
}
