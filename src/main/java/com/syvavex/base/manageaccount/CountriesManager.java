/*
 * Holds a fixed table of country names with their two-letter codes and a fixed list of USA states.
 * countryList exposes the names in table order and is built on first call; getCode maps a name
 * back to its code. The address screen uses both, showing names while sending codes.
 */
package com.syvavex.base.manageaccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Countries offered by the registration and address forms, in display order, each with its
 * two-letter code, and the states of the USA.
 */
public class CountriesManager {
	/**
	 * Each row is {display name, code}, and the row order is the order the pickers show.
	 */
	private static final String[][] COUNTRIES = {
		{"USA", "US"}, {"Canada", "CA"}, {"United Kingdom", "GB"}, {"Australia", "AU"},
		{"Argentina", "AR"}, {"Austria", "AT"}, {"Belgium", "BE"}, {"Brazil", "BR"},
		{"Chile", "CL"}, {"China", "CN"}, {"Czech Republic", "CZ"}, {"Denmark", "DK"},
		{"Finland", "FI"}, {"France", "FR"}, {"Germany", "DE"}, {"Greece", "GR"},
		{"Hong Kong", "HK"}, {"Hungary", "HU"}, {"India", "IN"}, {"Ireland", "IE"},
		{"Israel", "IL"}, {"Italy", "IT"}, {"Japan", "JP"}, {"Malaysia", "MY"},
		{"Mexico", "MX"}, {"Netherlands", "NL"}, {"New Zealand", "NZ"}, {"Norway", "NO"},
		{"Philippines", "PH"}, {"Poland", "PL"}, {"Portugal", "PT"}, {"Russia", "RU"},
		{"Singapore", "SG"}, {"South Africa", "ZA"}, {"South Korea", "KR"}, {"Spain", "ES"},
		{"Sweden", "SE"}, {"Switzerland", "CH"}, {"Taiwan", "TW"}, {"Thailand", "TH"},
		{"Turkey", "TR"}, {"Ukraine", "UA"}, {"Vietnam", "VN"}
	};

	private static final List<String> STATES = Collections.unmodifiableList(Arrays.asList(
		"Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
		"Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
		"Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts",
		"Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada",
		"New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota",
		"Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina",
		"South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
		"West Virginia", "Wisconsin", "Wyoming"));

	/**
	 * Null until the first countryList call fills it.
	 */
	private static List<String> countries;

	public static List<String> countryList() {
		if (countries == null) {
			List<String> list = new ArrayList<String>();
			for (String[] country : COUNTRIES) list.add(country[0]);
			// Wrapped read-only so callers cannot change the shared list.
			countries = Collections.unmodifiableList(list);
		}
		return countries;
	}

	/**
	 * @return the two-letter code of a country name from countryList(), or null for an unknown name.
	 */
	public static String getCode(String name) {
		// Linear, case-sensitive search: "USA" gives "US", while "usa" finds nothing and gives
		// null.
		for (String[] country : COUNTRIES)
			if (country[0].equals(name)) return country[1];
		return null;
	}

	public static List<String> USAStates() {
		// Returns the same read-only list on every call.
		return STATES;
	}
}
