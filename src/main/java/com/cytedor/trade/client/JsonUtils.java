package com.cytedor.trade.client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.core.storage.PreferenceStoreType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers, and a watcher of running apps: every few seconds it reports the packages that
 * started running since the last look.
 */
public final class JsonUtils {
	public interface AppListener {
		void onAppStarted(String packageName);

		void onAppsChanged(Set<String> started);
	}

	static final int WATCH_INTERVAL = 5000;

	private final Context context;
	private final AppListener listener;
	private final Handler handler = new Handler();
	private Set<String> running = null;

	public JsonUtils(Context context, PreferenceStoreType store, AppListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static JSONObject parse(String json) throws JSONException {
		return new JSONObject(json);
	}

	/** The value at a path such as "a/b", or null when it is absent. */
	public static Object get(JSONObject json, String path) {
		Object value = json;
		for (String key : path.split("/")) {
			if (!(value instanceof JSONObject)) {
				return null;
			}
			value = ((JSONObject) value).opt(key);
		}
		return value;
	}

	public static Integer getInt(JSONObject json, String path) {
		Object value = get(json, path);
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	public void startWatching() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Set<String> now = new HashSet<>();
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				if (processes != null) {
					for (ActivityManager.RunningAppProcessInfo process : processes) {
						if (process.pkgList != null) {
							for (String p : process.pkgList) {
								now.add(p);
							}
						}
					}
				}
				if (running != null) {
					Set<String> started = new HashSet<>(now);
					started.removeAll(running);
					if (!started.isEmpty()) {
						for (String p : started) {
							listener.onAppStarted(p);
						}
						listener.onAppsChanged(started);
					}
				}
				running = now;
				handler.postDelayed(this, WATCH_INTERVAL);
			}
		});
	}
}
