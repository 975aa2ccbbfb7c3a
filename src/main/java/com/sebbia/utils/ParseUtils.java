package com.sebbia.utils;

/**
 * Lenient number parsing for values that come from server maps.
 */
public class ParseUtils {

	/**
	 * The int in the value's text; null or unparsable text gives 0.
	 */
	public static int objToInt(Object obj) {
		try {
			return Integer.parseInt(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
