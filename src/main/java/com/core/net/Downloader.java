package com.core.net;

import com.sdk.download.task.DownloadTask;

public interface Downloader {
	/** The task of that URL, started once the caller's settings are made. */
	DownloadTask createTask(String url, boolean wifiOnly);

	/** The task of that URL, or null when there is none. */
	DownloadTask getTask(String url);
}
