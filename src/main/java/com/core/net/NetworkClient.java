package com.core.net;

import com.common.http.HttpRequest;

import java.io.File;

public interface NetworkClient {
	void start();

	/** A request whose answer is read as text or JSON. */
	HttpRequest request(String url);

	/** A request whose answer is written to the file. */
	HttpRequest download(String url, File file);
}
