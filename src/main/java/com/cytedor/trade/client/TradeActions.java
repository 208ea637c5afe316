/*
 * Wraps an ActionStore that records named actions with counts. init must run first, because it
 * builds the Application-backed callback that the store is created with. removeListed sets state 3
 * on each given action that the store's database already holds, but only while the TradeService
 * push service has a session.
 */
package com.cytedor.trade.client;

import android.app.Application;

import com.common.util.data.ActionRecord;
import com.cytedor.core.callback.ContextCallback;
import com.cytedor.trade.TradeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TradeActions {
	ActionStore store = null;
	PushAgent agent = null;
	ContextCallback session = null;

	public void init(Application application) {
		session = new AppContextCallback(this, application);
		store = new ActionStore(session);
	}

	public ActionStore getStore() {
		return store;
	}

	public void sendAction(String action, int count) {
		store.recordAction(action, count);
	}

	public void removeListed(Set<String> actions) {
		List<String> listed = null;
		if (TradeService.getInstance() != null &&
				TradeService.getInstance().getPushService() != null && 
				TradeService.getInstance().getPushService().session != null) {
			listed = new ArrayList<>();
			List<ActionRecord> records = store.database.query(null, false, 0);
			for (int i = 0; i < records.size(); i++) {
				listed.add(records.get(i).getName());
			}
		}
		
		for (String action : actions) {
			if (listed != null && listed.contains(action)) {
				// Without a push session, listed stays null and no action state changes.
				store.setActionState(action, 3);
			}
		}
	}
	
}
