package com.cytedor.trade.client;

import com.common.util.data.ActionRecord;
import com.core.util.Database;
import com.core.util.ErrorLogger;
import com.cytedor.core.callback.ContextCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The push service's actions, each with its state, in the SDK's database. */
final class ActionStore {
	final Database.Table database;

	ActionStore(ContextCallback session) {
		database = Database.open(session.getContext(), "com.cytedor.PushServiceDatabase").getTable("Actions");
		database.setAutoSave(true);
	}

	void recordAction(String action, int state) {
		try {
			database.insert(action, new JSONObject().put("state", state).put("at", System.currentTimeMillis()));
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
	}

	void setActionState(String action, int state) {
		List<ActionRecord> records = database.query(action, false, 1);
		try {
			if (!records.isEmpty()) {
				database.insert(action, records.get(0).getData().put("state", state));
			}
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
	}
}
