package com.sebbia.utils;

/**
 * Lenient number parsing for values that come from server maps.
 */
public class ParseUtils {

	/**
	 * A Number gives its int value, anything else is parsed from its text; null or unparsable
	 * text gives 0.
	 */
	public static int objToInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
