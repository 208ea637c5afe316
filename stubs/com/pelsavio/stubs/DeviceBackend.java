// Stands in for the device backend that com.pelsavio.util.TMClient calls (the AWSURL host):
// a small working replacement on 127.0.0.1 that keeps what it is sent and answers from that.
// Point TMClient at it with the system property tmclient.url = url(), set before TMClient loads.
package com.pelsavio.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceBackend {
	private static final String ACTIVATION = "/api/deviceActivation";
	private static final String[] PATHS = { ACTIVATION, "/api/registerPushNotification",
			"/api/linkSocialAccount", "/api/updateDeviceInfo", "/api/calculateEventScore",
			"/api/getBuildNumber" };
	private static final Gson GSON = new Gson();
	private static DeviceBackend shared;

	/** One request as received: method, path, its JSON body or query parameters; and the answer. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, Object> fields;
		public String answer;

		Request(String method, String path, Map<String, Object> fields) {
			this.method = method;
			this.path = path;
			this.fields = fields;
		}
	}

	private final List<Request> requests = new ArrayList<Request>();
	private final Set<String> activated = new HashSet<String>();
	private HttpServer server;
	private int port;

	/** The one backend of this class loader, started on a free port at the first call. */
	public static synchronized DeviceBackend shared() throws IOException {
		if (shared == null) {
			shared = new DeviceBackend();
			shared.start();
		}
		return shared;
	}

	/** Listens on a free port the first time, later on the same port again. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		port = server.getAddress().getPort();
		for (String path : PATHS) {
			server.createContext(path, this::handle);
		}
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** Forgets every request and every activated device. */
	public synchronized void clear() {
		requests.clear();
		activated.clear();
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> fields = new HashMap<String, Object>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		Map<String, Object> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
		if (body != null) {
			fields.putAll(body);
		}
		byte[] out = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), fields).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	// No uid: INVALID_PARAMETER. Activation: OK the first time for a uid, ACTIVATION_DATA_IS_EXIST
	// after. Other calls: OK for an activated uid, DEVICE_NOT_FOUND for any other.
	private synchronized String answer(String method, String path, Map<String, Object> fields) {
		Request request = new Request(method, path, fields);
		requests.add(request);
		Object uid = fields.get("uid");
		String code = null;
		if (uid == null) {
			code = "INVALID_PARAMETER";
		} else if (path.equals(ACTIVATION)) {
			code = activated.add(uid.toString()) ? null : "ACTIVATION_DATA_IS_EXIST";
		} else if (!activated.contains(uid.toString())) {
			code = "DEVICE_NOT_FOUND";
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", code == null ? "OK" : "ERROR");
		if (code != null) {
			answer.put("code", code);
		}
		request.answer = GSON.toJson(answer);
		return request.answer;
	}
}
