/*
 * A Gson deserializer that turns a numeric JSON timestamp into a GregorianCalendar by way of
 * DateUtils2.parseTimestamp.
 */
package com.evnelio.common.api;

import com.evnelio.common.utils.DateUtils2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.GregorianCalendar;

public class GregorianCalendarDeserializer implements JsonDeserializer<GregorianCalendar> {

    @Override
    public GregorianCalendar deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // The value is read as a long and turned back into decimal text, so 12345 or "12345" both
        // become "12345"; an object or array throws from getAsJsonPrimitive.
        return DateUtils2.parseTimestamp(Long.toString(json.getAsJsonPrimitive().getAsLong()));
    }
}
