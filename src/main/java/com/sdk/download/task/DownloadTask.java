/*
 * Downloads one URL into one file on a new thread. start first reuses a recent file, then holds
 * off without Wi-Fi when Wi-Fi is required, and otherwise spawns run. run writes to a ".part"
 * sibling and renames it only after a 200 status with no cancel. The manager supplies the HTTP
 * client, the Wi-Fi check, saving and installing, and the volatile fields let other threads read
 * progress and flags while run works.
 */
package com.sdk.download.task;

import com.common.http.HttpRequest;
import com.core.net.ReliableDownloadManager;
import com.core.util.ErrorLogger;

import java.io.File;

/** The download of one URL into one file, on its own thread. */
public final class DownloadTask implements Runnable {
	private final ReliableDownloadManager manager;
	private final String url;
	private final File file;
	private final boolean wifiOnly;
	private boolean autoInstall = false;
	private int cacheDuration = 0;
	private volatile boolean cancelled = false;
	private volatile boolean running = false;
	private volatile boolean done = false;
	private volatile HttpRequest request = null;

	public DownloadTask(ReliableDownloadManager manager, String url, File file, boolean wifiOnly) {
		this.manager = manager;
		this.url = url;
		this.file = file;
		this.wifiOnly = wifiOnly;
	}

	public void setAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
	}

	/** A finished file younger than this many seconds is used again. */
	public void setCacheDuration(int seconds) {
		this.cacheDuration = seconds;
	}

	/** Stops the transfer under way. */
	public void cancel() {
		HttpRequest current = request;
		if (current != null) {
			current.cancel();
		}
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getPercent() {
		HttpRequest current = request;
		return done ? 100 : (current == null ? 0 : current.getPercent());
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return url;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	/** Starts the download unless it runs, is cancelled, or waits for Wi-Fi; a fresh file ends it at once. */
	public synchronized void start() {
		if (running || cancelled) {
			return;
		}
		// cacheDuration defaults to 0, so without setCacheDuration a file never counts as fresh;
		// with 86400, a file modified under 24 hours ago is reused. The 1000L keeps the product in
		// long.
		if (file.exists() && System.currentTimeMillis() - file.lastModified() < cacheDuration * 1000L) {
			ErrorLogger.log("Download cached : " + url);
			finish();
		} else if (wifiOnly && !manager.isOnWifi()) {
			ErrorLogger.log("Download waits for Wi-Fi : " + url);
		} else {
			running = true;
			done = false;
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		File part = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		// The request is stored before execute so that cancel and getPercent on other threads can
		// reach the transfer under way.
		request = manager.getClient().download(url, part);
		request.execute(true);
		// Short-circuit order means the rename is tried only after a 200 with no cancel, and a
		// failed rename also counts as a failure that deletes the part file.
		boolean downloaded = !cancelled && request.getStatusCode() == 200 && part.renameTo(file);
		// running is cleared on success and failure alike, so a later start can launch the task
		// again.
		running = false;
		if (downloaded) {
			finish();
		} else {
			ErrorLogger.warn("Download failed : " + url);
			part.delete();
		}
	}

	private void finish() {
		done = true;
		manager.save(this, true);
		if (autoInstall) {
			manager.install(file);
		}
	}
}
