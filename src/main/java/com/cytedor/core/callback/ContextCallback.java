package com.cytedor.core.callback;

import android.content.Context;

import org.json.JSONObject;

public interface ContextCallback {
	void onEvent(String event, JSONObject data);

	Context getContext();
}
