/*
 * Maps one geocoding result down to its point. Jackson fills "geometry" into the nested
 * LocalizacaoInfo and its "location" into a Localizacao, skipping every other key at both levels.
 * MapActivity chains the two getters to read lat and lng.
 */
package com.alteren.osmobile.communication.googleservices.model.geocode;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.googleservices.model.Localizacao;

import java.io.Serializable;

/**
 * One geocoding result: {"geometry":{"location":{"lat":..,"lng":..}}, ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultRequestGeocode implements Serializable {

    /**
     * There is no setter, so Jackson writes this field directly through the annotation. A result
     * without "geometry" leaves it null.
     */
    @JsonProperty("geometry")
    private LocalizacaoInfo localizacaoInfo;

    public LocalizacaoInfo getLocalizacaoInfo() {
        return localizacaoInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LocalizacaoInfo implements Serializable {

        @JsonProperty("location")
        private Localizacao localizacao;

        public Localizacao getLocalizacao() {
            return localizacao;
        }
    }
}
