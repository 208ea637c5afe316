/*
 * Stores string settings under the enum key names in one private SharedPreferences file of the
 * application context, which is fetched again on every call.
 */
package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences of AppContext's context.
 */
public class PreferUtil {
	private static final String PREFS_NAME = "prefer_util";

	public enum SharedKeys {
		DEVICE_ACTIVATED_VERSION
	}

	private static SharedPreferences getPreferences() {
		return AppContext.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored String, or null when none is stored.
	 */
	public static Object getSharedValue(SharedKeys key) {
		return getPreferences().getString(key.name(), null);
	}

	public static void setSharedValue(SharedKeys key, Object value) {
		// A value that isn't a String throws ClassCastException at the cast, and commit writes to
		// storage before returning.
		getPreferences().edit().putString(key.name(), (String) value).commit();
	}
}
