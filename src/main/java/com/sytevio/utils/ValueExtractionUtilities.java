/*
 * Reads a string field and gives null when the key is absent or JSON null; any other non-string
 * value throws ClassCastException.
 */
package com.sytevio.utils;

import javax.json.JsonObject;

public class ValueExtractionUtilities {

	public static String extractStringValue(JsonObject json, String name) {

		if (!json.containsKey(name) || json.isNull(name))
			return null;

		return json.getString(name);
	}
}
