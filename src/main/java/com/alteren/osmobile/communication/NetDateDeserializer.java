/*
 * Turns a JSON date string into a Date by deleting every non-digit and reading the rest as epoch
 * milliseconds, so "/Date(1500)/" gives 1500. A sign or offset loses its meaning because its
 * digits join the number, and a string with no digits throws NumberFormatException.
 */
package com.alteren.osmobile.communication;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class NetDateDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String stringDate = jp.getText();
        stringDate = stringDate.replaceAll("[^0-9]", "");
        Long longDate = Long.parseLong(stringDate);
        return new Date(longDate);
    }
}
