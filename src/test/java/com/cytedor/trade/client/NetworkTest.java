/*
 * Robolectric tests of the client's HTTP calls against the shared OfferwallNetwork stub. The stub
 * records requests as "METHOD path" strings, and its failing set makes chosen paths fail. The
 * @Before step clears both, so each test sees only its own requests. run executes an action and
 * keeps its ok flag and result Bundle. drain relies on requests being served one after another,
 * and tracked parses the JSON body of each /sdk/track request.
 */
package com.cytedor.trade.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.TradeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class NetworkTest {
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private OfferwallNetwork network;
	private TradeClient client;
	private Boolean success;
	private Bundle result;

	@Before
	public void clearNetwork() throws Exception {
		network = OfferwallNetwork.shared();
		network.requests.clear();
		network.failing.clear();
		client = SdkTestApp.client();
	}

	private static Bundle bundle(String... keysAndValues) {
		Bundle bundle = new Bundle();
		// Keys and values are read two at a time, so an odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}

	private boolean run(String action, Bundle params) throws Exception {
		// success is reset so that await waits for this call's answer and not an earlier one.
		success = null;
		TradeService.execute(action, (ok, data, error) -> {
			success = ok;
			result = data;
		}, params);
		SdkTestApp.await(() -> success != null);
		return success;
	}

	/** Waits until the network has had each request made so far: they run one after another. */
	private void drain() throws Exception {
		run("offerwall.get.data", null);
	}

	/** The tracked events of the app, each "event id ch". */
	private List<String> tracked(String app) throws Exception {
		List<String> events = new ArrayList<>();
		for (String request : network.requests("/sdk/track")) {
			// The body starts at the first brace of the recorded string. A missing id or ch gives
			// an empty string, as in "download  web".
			JSONObject json = new JSONObject(request.substring(request.indexOf('{')));
			if (json.getString("app").equals(app)) {
				events.add(json.getString("event") + " " + json.optString("id") + " " + json.optString("ch"));
			}
		}
		return events;
	}

	private Intent startedActivity() throws Exception {
		SdkTestApp.await(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	@Test
	public void gollarBalanceOpensSessionAndLooksUpCountry() throws Exception {
		List<Integer> heard = new ArrayList<>();
		// The default callback samples the cached balance on every answer. One refresh must answer
		// twice, reading 10 and then 25, with the session S-1 and the country tw stored.
		client.setDefaultCallback((ok, data, error) -> heard.add(client.getGollarBalance(false)));
		assertEquals(0, client.getGollarBalance(false));
		client.getGollarBalance(true);
		SdkTestApp.await(() -> heard.size() == 2);
		assertEquals(asList(10, 25), heard);
		assertEquals("S-1", client.sessionId);
		assertFalse(client.connecting);
		assertTrue(client.apiBaseUrl.contains("/api/tw/"));
		client.getGollarBalance(true);
		drain();
		// Requests made before the country is known use api// with no sid; the later refresh uses
		// the tw base and sends the session id.
		assertEquals(asList("GET /api//session", "GET /api//country", "GET /api//gollar", "GET /api/tw/gollar?sid=S-1"),
				network.requests("/api/"));
	}

	@Test
	public void checkCampaignAnswersTheCampaign() throws Exception {
		assertTrue(run("checkcampaign/x", bundle("campaign_id", "C-1", "campaign_uid", "U-1", "campaign_data", "D-1")));
		assertEquals(1, result.getInt("result_check_campaign"));
		// The campaign id, uid and data come back as given, together with the code T-7 from the
		// stub.
		assertEquals(asList("C-1", "U-1", "D-1", "T-7"), asList(result.getString("campaign_id"),
				result.getString("campaign_uid"), result.getString("campaign_data"), result.getString("campaign_code")));
	}

	@Test
	public void userActivitiesAnswerTheArray() throws Exception {
		assertTrue(run("get_user_activities", bundle("app", "game")));
		assertEquals("download", new JSONArray(result.getString("user_activities")).getJSONObject(0).getString("action"));
		assertEquals(asList("GET /sdk/user/activities?app=game"), network.requests("/sdk/user"));
	}

	@Test
	public void offerwallDataAnswersTheOffers() throws Exception {
		assertTrue(run("offerwall.get.data", bundle("tag", "T")));
		assertTrue(result.getString("offerwall_data").contains("gp-1"));
		assertEquals(asList("GET /offerwall/?tag=T"), network.requests("/offerwall/"));
	}

	@Test
	public void gotoGooglePlayReportsAndOpensTheMarket() throws Exception {
		// The tag goes into the track body. Without offerwall_app_cid the id is empty, and a
		// Channel param replaces the default kit.
		assertTrue(run("offerwall.goto.gp", bundle("offerwall_app_id", "com.example.game", "offerwall_app_cid", "gp-1", "tag", "T")));
		assertEquals("market://details?id=com.example.game", startedActivity().getDataString());
		assertTrue(run("offerwall.goto.gp", bundle("offerwall_app_id", "com.example.web", "Channel", "web")));
		drain();
		assertEquals(asList("download gp-1 kit"), tracked("com.example.game"));
		assertEquals(asList("download  web"), tracked("com.example.web"));
		assertTrue(network.requests("/sdk/track").get(0).contains("\"tag\":\"T\""));
	}

	@Test
	public void cidDownloadOpensWhatTheDetailGives() throws Exception {
		String url = network.url();
		// The detail of each cid decides the outcome: a shop URL opens in an activity, a Play id
		// opens the market, and a file URL starts a reliable download. Each detail request carries
		// channel=kit.
		assertTrue(run("offerwall.app.cid.download", bundle("offerwall_app_cid", "durl-1")));
		assertEquals(url + "offers/shop", startedActivity().getDataString());
		TradeService.execute("offerwall.app.cid.download", null, bundle("offerwall_app_cid", "gp-1"));
		assertEquals("market://details?id=com.example.game", startedActivity().getDataString());
		TradeService.execute("offerwall.app.cid.download", null, bundle("offerwall_app_cid", "url-1"));
		assertTrue(SdkTestApp.await(() -> client.reliableDownloader.getTask(url + "files/tool.apk") != null));
		drain();
		assertEquals("GET /offerwall/detail/url-1?channel=kit", network.requests("/offerwall/detail").get(2));
		assertEquals(asList("download durl-1 kit"), tracked("com.example.shop"));
		assertEquals(asList("download url-1 kit"), tracked("com.example.tool"));
	}

	private boolean report(String app, String status) throws Exception {
		return run("offerwall.app.report", bundle("offerwall_app_id", app, "offerwall.status", status, "offerwall_app_cid", "c"));
	}

	@Test
	public void reportsSendEachStepOnce() throws Exception {
		// With targetSdkVersion N set, each status sends one track event and one
		// com.cytedor.user.activities broadcast, in order.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		for (String step : asList("download", "install", "launch")) {
			assertTrue(report("game", step));
		}
		drain();
		assertEquals(asList("download c kit", "install c kit", "launch c kit"), tracked("game"));
		List<String> broadcasts = new ArrayList<>();
		for (Intent intent : app.getBroadcastIntents()) {
			if (intent.getAction().equals("com.cytedor.user.activities")) {
				broadcasts.add(intent.getStringExtra("googleid") + ":" + intent.getStringExtra("action"));
			}
		}
		assertEquals(asList("game:download", "game:install", "game:launch"), broadcasts);
	}

	@Test
	public void rewardStagesReportEarnAndRefreshGollar() throws Exception {
		// With stage 1 stored, stages 2 and 3 each advance and send one earn request, and the
		// balance refresh settles at 25.
		client.getPreferenceStore().put("game", 1);
		client.runRewardAction("game", null, null, 2);
		assertEquals(2, client.getPreferenceStore().getInt("game", -1));
		client.runRewardAction("game", null, null, 3);
		assertEquals(3, client.getPreferenceStore().getInt("game", -1));
		SdkTestApp.await(() -> client.getGollarBalance(false) == 25);
		assertEquals(asList("GET /api//earn?gid=game&stage=2", "GET /api//earn?gid=game&stage=3"), network.requests("/api//earn"));
	}

	@Test
	public void failedOrIncompleteCallsAnswerFalse() throws Exception {
		// Failing paths and missing params all answer false. The campaign check and offer list
		// fail at the stub, the changed sdk base makes activities fail, and goto.gp or report
		// without an app id or status starts no activity.
		network.failing.addAll(asList("/api//campaign/check", "/offerwall/"));
		assertFalse(run("checkcampaign/x", bundle("campaign_id", "C-1")));
		assertFalse(run("offerwall.get.data", null));
		client.sdkBaseUrl = network.url() + "sdk/object/";
		assertFalse(run("get_user_activities", bundle("app", "game")));
		assertFalse(run("offerwall.goto.gp", bundle("tag", "T")));
		assertFalse(run("offerwall.app.report", bundle("offerwall_app_id", "game")));
		assertFalse(run("offerwall.app.report", bundle("offerwall.status", "install")));
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void trackingGoesOnlyForwardInOrder() throws Exception {
		// game has no download, so neither its install nor its launch is tracked. For shop, the
		// first launch after the download tracks install instead, a repeat adds nothing, and
		// launch goes out only after 5 seconds of main-looper time.
		assertTrue(report("game", "install"));
		assertTrue(report("game", "launch"));
		assertTrue(report("shop", "download"));
		assertTrue(report("shop", "launch"));
		assertTrue(report("shop", "launch"));
		drain();
		assertEquals(asList("download c kit", "install c kit"), tracked("shop"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(report("shop", "launch"));
		drain();
		assertEquals(asList("download c kit", "install c kit", "launch c kit"), tracked("shop"));
		assertTrue(tracked("game").isEmpty());
	}

	@Test
	public void rewardStagesOnlyMoveOn() throws Exception {
		// Stages move only forward from the stored one. a has no stored stage, so nothing is sent
		// or stored; b is already at 2 and stays; c at 1, asked twice for stage 3, sends earn
		// calls for 2 and then 3.
		client.getPreferenceStore().put("b", 2);
		client.getPreferenceStore().put("c", 1);
		client.runRewardAction("a", null, null, 2);
		client.runRewardAction("b", null, null, 2);
		client.runRewardAction("c", null, null, 3);
		client.runRewardAction("c", null, null, 3);
		SdkTestApp.await(() -> client.getGollarBalance(false) == 25);
		assertEquals(asList("GET /api//earn?gid=c&stage=2", "GET /api//earn?gid=c&stage=3"), network.requests("/api//earn"));
		assertFalse(client.getPreferenceStore().contains("a"));
		assertEquals(2, client.getPreferenceStore().getInt("b", -1));
	}

	@Test
	public void failedSessionAndCountryAreAskedAgain() throws Exception {
		// With session and country failing, the balance still arrives, both values stay null and
		// the base stays api//. Once the stub recovers, the next refresh fetches them and sets the
		// session, the billing URL for tw and the remote service base.
		network.failing.addAll(asList("/api//session", "/api//country"));
		client.getGollarBalance(true);
		SdkTestApp.await(() -> client.getGollarBalance(false) == 25);
		assertNull(client.sessionId);
		assertNull(client.countryCode);
		assertEquals(network.url() + "api//", client.apiBaseUrl);
		network.failing.clear();
		client.getGollarBalance(true);
		drain();
		assertEquals("S-1", client.sessionId);
		assertEquals("http://billingtw.adnet.example/billing/1.0/", client.billingBaseUrl);
		assertEquals(network.url() + "api/tw/", client.remoteService.apiBaseUrl);
	}
}
