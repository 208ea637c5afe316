package com.common.util.data;

import org.json.JSONObject;

/** A record of a com.core.util.Database table. */
public final class ActionRecord {
	private final String name;
	private final JSONObject data;

	public ActionRecord(String name, JSONObject data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public JSONObject getData() {
		return data;
	}
}
