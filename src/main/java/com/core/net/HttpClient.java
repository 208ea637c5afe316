package com.core.net;

import com.common.http.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP through java.net. Requests that don't wait run one after another on the client's thread,
 * once started; the memory store keeps each host's cookie.
 */
public class HttpClient implements NetworkClient {
	private final String userAgent;
	private final Store memoryStore;
	private ExecutorService executor = null;

	public HttpClient(String userAgent, Store memoryStore, Store diskStore) {
		this.userAgent = userAgent;
		this.memoryStore = memoryStore;
	}

	@Override
	public void start() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	public HttpRequest request(String url) {
		return new HttpRequest(url, null, userAgent, memoryStore, executor);
	}

	@Override
	public HttpRequest download(String url, File file) {
		return new HttpRequest(url, file, userAgent, memoryStore, executor);
	}
}
