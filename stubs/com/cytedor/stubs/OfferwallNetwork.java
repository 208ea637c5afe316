// Stands in for the offerwall/ad network that the Cytedor SDK calls (the API, SDK, offerwall
// data, page package and file hosts): a plain stand-in on 127.0.0.1 with fixed answers, which
// keeps each request it gets. Point the SDK at it with the options that options() gives.
package com.cytedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfferwallNetwork {
	/** The size of each file under /files/. */
	public static final int FILE_SIZE = 200000;
	private static OfferwallNetwork shared;

	/** Each request as "METHOD path?query", with " body" after a POST. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Paths answered 404 (e.g. "/api/tw/gollar"), to make a call fail. */
	public final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public static synchronized OfferwallNetwork shared() throws IOException {
		if (shared == null) {
			shared = new OfferwallNetwork();
		}
		return shared;
	}

	private OfferwallNetwork() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The SDK's options (as go2.<package>.ini lines take them) that point it here. */
	public Map<String, String> options() {
		Map<String, String> options = new LinkedHashMap<>();
		options.put("ApiUrlBase", url() + "api/{mcc}/");
		options.put("SdkUrlBase", url() + "sdk/");
		options.put("OfferwallDataUrlBase", url() + "offerwall/");
		options.put("PelsavioOfferwallBaseUrl", url() + "pages/");
		options.put("CampaignUrlBase", url() + "campaigns/");
		options.put("OfferUrlBase", url() + "offers/");
		options.put("MinikitChannel", "kit");
		return options;
	}

	/** The requests whose path starts with the prefix, in order. */
	public List<String> requests(String prefix) {
		List<String> found = new ArrayList<>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.substring(r.indexOf(' ') + 1).startsWith(prefix)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ (body.isEmpty() ? "" : " " + body));
		byte[] answer = failing.contains(path) ? null : answer(path.replaceFirst("^/api/[a-z]*/", "/api/"));
		ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}

	private byte[] answer(String path) throws IOException {
		switch (path) {
		case "/api/session":
			return text("{\"sid\":\"S-1\",\"memberSubscriberInfo\":{\"gollar\":10}}");
		case "/api/country":
			return text("{\"countryCode\":\"tw\"}");
		case "/api/gollar":
			return text("{\"gollar\":25}");
		case "/api/earn":
		case "/sdk/track":
			return text("{\"ok\":true}");
		case "/api/campaign/check":
			return text("{\"ret\":1,\"code\":\"T-7\"}");
		case "/sdk/user/activities":
			return text("[{\"app\":\"com.example.game\",\"action\":\"download\"}]");
		case "/sdk/object/user/activities":
			return text("{\"app\":\"com.example.game\"}");
		case "/offerwall/":
			return text("{\"offers\":[{\"cid\":\"gp-1\",\"app\":\"com.example.game\"}]}");
		case "/offerwall/detail/gp-1":
			return text("{\"appid\":\"com.example.game\",\"gp\":true}");
		case "/offerwall/detail/durl-1":
			return text("{\"appid\":\"com.example.shop\",\"d_url\":\"" + url() + "offers/shop\"}");
		case "/offerwall/detail/url-1":
			return text("{\"appid\":\"com.example.tool\",\"url\":\"" + url() + "files/tool.apk\"}");
		case "/pages/meta.js":
			return text("{\"version\":\"2.0\",\"detail\":\"detail.html\"}");
		case "/pages/package.zip":
			return zip("meta.js", "{\"version\":\"2.0\",\"detail\":\"detail.html\"}",
					"index.html", "<html><body><h1>Offerwall 2.0</h1></body></html>",
					"detail.html", "<html><body><h1>Offer detail 2.0</h1></body></html>");
		case "/bad/meta.js":
			return text("{\"version\":\"9.9\"}");
		case "/bad/package.zip":
			return zip("meta.js", "{\"version\":\"9.9\"}", "../escaped.html", "<html></html>");
		default:
			return path.startsWith("/files/") ? new byte[FILE_SIZE] : null;
		}
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(text(namesAndTexts[i + 1]));
			}
		}
		return bytes.toByteArray();
	}
}
