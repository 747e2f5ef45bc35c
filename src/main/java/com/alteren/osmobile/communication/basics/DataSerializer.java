/*
 * A single lazily built Jackson mapper that every caller shares for converting between objects and
 * JSON. Its date pattern comes from DataSerializerMapperConfiguration when the instance is
 * created. All three converters turn Jackson's checked IOException into an unchecked
 * RuntimeException, so callers are not forced to catch it.
 */
package com.alteren.osmobile.communication.basics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;

/**
 * Shared Jackson JSON serializer. Mapper defaults apply (unknown keys fail); dates use
 * "yyyy-MM-dd HH:mm a z" unless setDateFormat changes it. Failures surface as RuntimeException.
 */
public class DataSerializer {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm a z";

    private static DataSerializer instance;

    private final ObjectMapper mapper = new ObjectMapper();

    private DataSerializer(DataSerializerMapperConfiguration configuration) {
        configuration.configure(mapper);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance and one mapper.
     */
    public static synchronized DataSerializer getInstance() {
        if (instance == null) {
            instance = new DataSerializer(new DataSerializerMapperConfiguration(DEFAULT_DATE_FORMAT));
        }
        return instance;
    }

    /**
     * This changes the shared mapper, so every later toJson and toObject call in the application
     * uses the new format.
     */
    public void setDateFormat(DateFormat dateFormat) {
        mapper.setDateFormat(dateFormat);
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T toObject(String json, Class<T> targetClass) {
        try {
            return mapper.readValue(json, targetClass);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The TypeReference form keeps generic element types, such as a List of a given class, that a
     * Class object cannot carry.
     */
    public <T> T toObject(String json, TypeReference<T> typeReference) {
        try {
            return mapper.readValue(json, typeReference);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
