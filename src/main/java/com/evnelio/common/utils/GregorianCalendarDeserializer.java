/*
 * Gson adapter that turns a JSON string into a UTC GregorianCalendar through DateUtils2.parseDate.
 * Empty or unmatched strings give null rather than a JsonParseException.
 */
package com.evnelio.common.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.GregorianCalendar;

public class GregorianCalendarDeserializer implements JsonDeserializer<GregorianCalendar> {

	@Override
	public GregorianCalendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return DateUtils2.parseDate(json.getAsString());
	}
}
