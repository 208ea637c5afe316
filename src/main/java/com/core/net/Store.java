package com.core.net;

import java.util.HashMap;
import java.util.Map;

/** Values the HTTP client keeps by key. */
public class Store {
	private final Map<String, String> values = new HashMap<>();

	/** Starts the store empty. */
	public synchronized void load() {
		values.clear();
	}

	public synchronized String get(String key) {
		return values.get(key);
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}
}
