/*
 * Gives the country code of the default locale, empty when it names none.
 */
package com.pelsavio.util;

import java.util.Locale;

public class RegionHelper {

	/**
	 * The country of the default locale, e.g. "TW".
	 */
	public static String getRegion() {
		return Locale.getDefault().getCountry();
	}
}
