/*
 * Converts Graph API timestamp strings into Date values for callers that read JSON.
 */
package com.jalsario.fbphotos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class DateUtils {

	/**
	 * Parses a Graph API created_time such as 2012-05-03T09:07:00+0000. A malformed value is
	 * reported as a JSONException, as it comes from the response's JSON.
	 */
	public static Date toDateFromLongFormat(String created_time) throws JSONException {
		try {
			// A new formatter on each call means no instance is shared between threads, which
			// matters because SimpleDateFormat is not thread-safe; Locale.US keeps parsing
			// independent of the device language.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(created_time);
		} catch (ParseException e) {
			throw new JSONException("Bad created_time: " + created_time);
		}
	}
}
