package com.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStoreType {
	private final SharedPreferences prefs;

	public PreferenceStoreType(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public void put(String key, Integer value) {
		prefs.edit().putInt(key, value).commit();
	}
}
