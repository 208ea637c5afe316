package com.cytedor.trade.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;

import com.common.http.HttpRequest;
import com.core.net.NetworkClient;

import org.json.JSONObject;

/**
 * The calls to the offerwall network. Each answers on the main thread: a Callback with the JSON
 * (an array as {"JSONArrayData": [...]}), a ResponseListener with the text; null on failure.
 */
public final class HttpRequester {
	public interface Callback {
		void onResponse(JSONObject data);
	}

	public interface ResponseListener {
		void onResponse(String data);
	}

	private final NetworkClient client;
	private final Handler handler = new Handler(Looper.getMainLooper());
	String apiBaseUrl;
	String sessionId = null;

	public HttpRequester(NetworkClient client, String apiBaseUrl, Bundle options) {
		this.client = client;
		this.apiBaseUrl = apiBaseUrl;
	}

	public void openSession(Callback callback) {
		send(apiBaseUrl + "session", null, callback, null);
	}

	public void checkCountry(Callback callback) {
		send(apiBaseUrl + "country", null, callback, null);
	}

	public void fetchGollar(Callback callback) {
		send(apiBaseUrl + "gollar", null, callback, null);
	}

	public void fetchEarn(String gid, int stage, Callback callback) {
		send(apiBaseUrl + "earn?gid=" + Uri.encode(gid) + "&stage=" + stage, null, callback, null);
	}

	public void checkCampaign(Bundle params, TradeClient client, Callback callback) {
		send(apiBaseUrl + "campaign/check?" + client.buildQueryString(params), null, callback, null);
	}

	public void getUserActivities(String query, TradeClient client, Callback callback) {
		send(client.sdkBaseUrl + "user/activities?" + query, null, callback, null);
	}

	public void sendTrack(String json) {
		send(TradeClient.getInstance().sdkBaseUrl + "track", json, null, null);
	}

	public void downloadOfferwallData(String url, ResponseListener listener, TradeClient client) {
		send(url, null, null, listener);
	}

	public void downloadDetail(String cidAndQuery, ResponseListener listener, TradeClient client) {
		send(client.offerwallDataUrl + "detail/" + cidAndQuery, null, null, listener);
	}

	private void send(String url, String body, final Callback callback, final ResponseListener listener) {
		if (sessionId != null) {
			url += (url.indexOf('?') != -1 ? "&" : "?") + "sid=" + Uri.encode(sessionId);
		}
		HttpRequest request = client.request(url).setBody(body).setListener(new HttpRequest.Listener() {

			@Override
			public void onDone(final HttpRequest request) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						boolean ok = request.getStatusCode() == 200;
						if (callback != null) {
							callback.onResponse(ok ? request.getJson() : null);
						}
						if (listener != null) {
							listener.onResponse(ok ? request.getText() : null);
						}
					}
				});
			}
		});
		request.execute(false);
	}
}
