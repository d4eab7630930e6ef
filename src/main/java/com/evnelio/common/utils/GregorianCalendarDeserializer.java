package com.evnelio.common.utils;

import java.lang.reflect.Type;
import java.util.GregorianCalendar;

public class GregorianCalendarDeserializer implements ia.k_2<GregorianCalendar> {

	/**
	 * Returns null when the text is empty or matches none of DateUtils2.DATE_PATTERNS.
	 */
	@Override
	public GregorianCalendar a(ia.l_2 json, Type typeOfT, ia.j_2 context) throws ia.p_2 {
		return DateUtils2.parseDate(json.k());
	}
}
