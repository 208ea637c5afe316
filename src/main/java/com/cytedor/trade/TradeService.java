package com.cytedor.trade;

import android.app.Application;
import android.os.Bundle;

import com.cytedor.trade.client.TradeClient;

public final class TradeService {
	public static boolean DEBUG = false;

	private static TradeClient instance = null;

	public static Actions getInstance() {
		return instance;
	}

	/** Starts the SDK; true when it runs for this application. */
	public static synchronized boolean start(Application application, String appKey,
			String appSecret, Bundle options) {
		if (instance == null) {
			instance = new TradeClient();
		}
		return instance.init(application, appKey, appSecret, options);
	}

	public static void execute(String action, ICallback callback, Bundle params) {
		if (instance != null) {
			instance.handleAction(action, callback, params);
		}
	}
}
