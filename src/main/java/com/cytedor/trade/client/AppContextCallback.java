/*
 * Adapts an Application to the ContextCallback interface: getContext hands back that application,
 * and onEvent ignores every event it is given.
 */
package com.cytedor.trade.client;

import android.app.Application;
import android.content.Context;

import com.cytedor.core.callback.ContextCallback;

import org.json.JSONObject;

final class AppContextCallback implements ContextCallback {
	
	private final Application application;
	
	AppContextCallback(final TradeActions outer, Application app) {
		application = app;
	}

	@Override
	public void onEvent(String event, JSONObject data) {
		// do nothing
	}

	@Override
	public Context getContext() {
		return application;
	}

}
