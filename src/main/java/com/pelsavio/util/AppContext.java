package com.pelsavio.util;

import android.content.Context;

/**
 * Holds the application context for classes that have none of their own.
 */
public class AppContext {
	private static Context context;

	public static void initApplicationContext(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getApplicationContext() {
		return context;
	}

	/**
	 * The stored context; null until initApplicationContext has run.
	 */
	public static Context get() {
		return context;
	}
}
