package com.cytedor.trade.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cytedor.trade.IPushCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The device's push registration: on or off, and an id that stays. */
public final class PushAgent {
	private final SharedPreferences prefs;
	final String channel;
	final List<IPushCallback> handlers = new ArrayList<>();

	public PushAgent(Application application, String channel) {
		this.prefs = application.getSharedPreferences("com.cytedor.PushAgent", Context.MODE_PRIVATE);
		this.channel = channel;
	}

	public void setEnabled(boolean enabled) {
		prefs.edit().putBoolean("enabled", enabled).commit();
	}

	boolean isEnabled() {
		return prefs.getBoolean("enabled", true);
	}

	public String getDeviceId() {
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public void addHandler(IPushCallback handler) {
		handlers.add(handler);
	}
}
