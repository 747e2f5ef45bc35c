package com.alteren.osmobile.communication.basics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;

/**
 * Settings applied to the JSON mapper: the pattern dates are written and read with.
 */
public class DataSerializerMapperConfiguration {

    private final String dateFormat;

    public DataSerializerMapperConfiguration(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    void configure(ObjectMapper mapper) {
        mapper.setDateFormat(new SimpleDateFormat(dateFormat));
    }
}
