/*
 * Parsing goes through DateUtils2.parseDate for both XML and JSON. Writing uses the first pattern
 * of DateUtils2.DATE_PATTERNS in UTC, and there is no Gson serializer, so only Simple XML writes
 * dates through this class.
 */
package com.evnelio.common.api;

import com.evnelio.common.utils.DateUtils2;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.simpleframework.xml.transform.Transform;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes GregorianCalendar values as dates in DateUtils2.DATE_PATTERNS (UTC), for Simple
 * XML (through the RegistryMatcher in BaseApiClient) and for Gson.
 */
public class GregorianCalendarAdapter implements Transform<GregorianCalendar>, JsonDeserializer<GregorianCalendar> {

    @Override
    public GregorianCalendar read(String value) throws Exception {
        return DateUtils2.parseDate(value);
    }

    @Override
    public String write(GregorianCalendar value) throws Exception {
        // A new formatter is made on each call with Locale.US, so the output does not follow the
        // device locale and no formatter is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils2.DATE_PATTERNS[0], Locale.US);
        // With UTC set, the same instant always gives the same text, whatever the device's default
        // time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(value.getTime());
    }

    @Override
    public GregorianCalendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return DateUtils2.parseDate(json.getAsString());
    }
}
