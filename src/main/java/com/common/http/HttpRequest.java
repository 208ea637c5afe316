package com.common.http;

import com.core.net.Store;
import com.core.util.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One HTTP exchange: a GET, or a POST of a JSON body; the answer as text or into a file. */
public class HttpRequest implements Runnable {
	public interface Listener {
		void onDone(HttpRequest request);
	}

	private final String url;
	private final File file;
	private final String userAgent;
	private final Store cookies;
	private final Executor executor;
	private String body = null;
	private Listener listener = null;
	private volatile boolean cancelled = false;
	private volatile long received = 0;
	private volatile long length = -1;
	private int statusCode = -1;
	private String text = null;

	public HttpRequest(String url, File file, String userAgent, Store cookies, Executor executor) {
		this.url = url;
		this.file = file;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.executor = executor;
	}

	public HttpRequest setBody(String body) {
		this.body = body;
		return this;
	}

	public HttpRequest setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/** With wait, runs on this thread; else on the client's thread. */
	public void execute(boolean wait) {
		if (wait || executor == null) {
			run();
		} else {
			executor.execute(this);
		}
	}

	@Override
	public void run() {
		try {
			URL address = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) address.openConnection();
			conn.setRequestProperty("User-Agent", userAgent);
			String cookie = cookies.get(address.getHost());
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			statusCode = conn.getResponseCode();
			cookie = conn.getHeaderField("Set-Cookie");
			if (cookie != null) {
				cookies.put(address.getHost(), cookie.split(";")[0]);
			}
			length = conn.getContentLength();
			InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			OutputStream out = file != null && statusCode == 200 ? new FileOutputStream(file) : new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (in != null && !cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
				}
			} finally {
				out.close();
				if (in != null) {
					in.close();
				}
			}
			if (cancelled) {
				statusCode = -1;
			} else if (out instanceof ByteArrayOutputStream) {
				text = ((ByteArrayOutputStream) out).toString("UTF-8");
			}
		} catch (IOException e) {
			ErrorLogger.warn(url + " : " + e);
			statusCode = -1;
		}
		if (listener != null) {
			listener.onDone(this);
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getText() {
		return text;
	}

	/** The answer as JSON; an array comes as {"JSONArrayData": [...]}; null when it is none. */
	public JSONObject getJson() {
		try {
			String answer = text.trim();
			if (answer.startsWith("[")) {
				return new JSONObject().put("JSONArrayData", new JSONArray(answer));
			}
			return new JSONObject(answer);
		} catch (Exception e) {
			return null;
		}
	}

	/** How much of the answer has arrived, 0 to 100. */
	public int getPercent() {
		return length > 0 ? (int) (received * 100 / length) : 0;
	}
}
