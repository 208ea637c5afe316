package com.core.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.common.util.data.ActionRecord;
import com.core.util.Database;
import com.core.util.ErrorLogger;
import com.sdk.download.task.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Downloads files into its folder, one task per URL, each kept in its table. */
public class ReliableDownloadManager implements Downloader {
	private final Context context;
	private final NetworkClient client;
	private final Database.Table table;
	private final File dir;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, DownloadTask> tasks = new HashMap<>();

	public ReliableDownloadManager(Context context, NetworkClient client, Database.Table table, File dir) {
		this.context = context;
		this.client = client;
		this.table = table;
		this.dir = dir;
	}

	@Override
	public synchronized DownloadTask createTask(String url, boolean wifiOnly) {
		DownloadTask task = tasks.get(url);
		if (task == null || task.isCancelled()) {
			task = new DownloadTask(this, url, new File(dir, Integer.toHexString(url.hashCode()) + ".apk"), wifiOnly);
			tasks.put(url, task);
			save(task, false);
		}
		final DownloadTask created = task;
		handler.post(new Runnable() {

			@Override
			public void run() {
				created.start();
			}
		});
		return task;
	}

	/** A task of this run, or one the table kept from before (not restarted). */
	@Override
	public synchronized DownloadTask getTask(String url) {
		DownloadTask task = tasks.get(url);
		List<ActionRecord> records = task == null ? table.query(url, false, 1) : null;
		if (records != null && !records.isEmpty()) {
			JSONObject data = records.get(0).getData();
			task = new DownloadTask(this, url, new File(data.optString("file")), data.optBoolean("wifiOnly"));
			task.setDone(data.optBoolean("done"));
			tasks.put(url, task);
		}
		return task;
	}

	public NetworkClient getClient() {
		return client;
	}

	public boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public void save(DownloadTask task, boolean done) {
		try {
			JSONObject data = new JSONObject();
			data.put("url", task.getUrl());
			data.put("file", task.getFile().getAbsolutePath());
			data.put("wifiOnly", task.isWifiOnly());
			data.put("done", done);
			table.insert(task.getUrl(), data);
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
	}

	/** Opens the package installer on the file. */
	public void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
