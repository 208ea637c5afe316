/*
 * Robolectric tests of the application's own start-up and LandingPage steps. The active network is
 * removed before every test, so each flow takes its offline path. They cover the SDK being started
 * once per process, referral settings written on the first open only, one activation record left
 * in the SDK's data store, the store redirect, and the fixed endpoint and version strings.
 */
package com.pelsavio;

import static org.junit.Assert.*;
import static com.pelsavio.rest.ServiceConfig.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.common.util.data.ActionRecord;
import com.cytedor.trade.TradeService;
import com.cytedor.trade.client.TradeClient;
import com.pelsavio.rest.VersionInfo;
import com.pelsavio.rest.response.AwsBuildNumberResponse;
import com.pelsavio.tmmssuite.consumer.login.ui.LandingPage;
import com.pelsavio.util.*;

import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app's own steps with no network, so nothing here reaches TMClient. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void offline() {
		// Null active network info makes the app see no connection. This is set again before every
		// test because Robolectric gives each test a new application.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private LandingPage open() {
		// setup() drives the activity through create, start and resume, so LandingPage's start-up
		// work has already run when the page is returned.
		return Robolectric.buildActivity(LandingPage.class).setup().get();
	}

	@Test
	public void appStartsSdkOnce() throws Exception {
		assertTrue(CytedorHelper.isServiceStarted());
		assertNotNull(TradeClient.getInstance().getDataStore());
		// The SDK singleton is swapped out by reflection and restored in finally, so later tests
		// still see the instance the application made.
		Field instance = TradeService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object sdk = instance.get(null);
		instance.set(null, null);
		try {
			// A second onCreate in the same process must not build a new instance, because
			// CytedorHelper already reports the service as started.
			app.onCreate();
			assertNull(instance.get(null));
		} finally {
			instance.set(null, sdk);
		}
	}

	@Test
	public void oemSettingsOnFirstOpenOnly() {
		AppContext.initApplicationContext(null); // as in a new process
		open();
		SharedPreferences p = app.getSharedPreferences("ReferralParamsFile", 0);
		assertTrue(p.getBoolean("oem_init", false));
		assertEquals("ic_notification", p.getString("features_list_notification_icon", null));
		assertEquals("ic_notification_migrate", p.getString("features_list_notification_icon_migrate", null));
		assertEquals("2.0.1009", p.getString("app_version_name", null));
		assertEquals(1009, p.getInt("app_version_code", 0));
		assertEquals("1000", p.getString("utm_campaign", null));
		// The campaign is changed by hand, and the second open must leave it alone. This shows the
		// first-open defaults are not written again on a later open.
		p.edit().putString("utm_campaign", "x").commit();
		open();
		assertEquals("x", p.getString("utm_campaign", null));
	}

	private List<ActionRecord> records() {
		return TradeClient.getInstance().getDataStore().query(null, true, 0);
	}

	@Test
	public void activationRecordIsSentOnce() throws Exception {
		LandingPage page = open();
		// Even offline, the first open sets this flag and leaves an activation record in the SDK's
		// store.
		assertTrue(app.getSharedPreferences("share_preference", 0).getBoolean("send_vid_cytedor_migrate_status", false));
		List<ActionRecord> sent = records();
		// The record's data must hold exactly the channel, ids, locale and country that
		// LandingPage and CytedorHelper compute, so a change on either side shows up here.
		assertEquals("custom_pelsavio.activation", sent.get(0).getData().get("type"));
		JSONObject data = sent.get(0).getData().getJSONObject("data");
		assertEquals("1000", data.get("ch"));
		assertEquals(page.guidGenerate(app), data.get("uid"));
		assertEquals(CytedorHelper.genLocaleKey(), data.get("locale"));
		assertEquals(CytedorHelper.getCountryCode(app), data.get("country"));
		assertEquals(page.getIMEI(app), data.get("imei"));
		// A second open must add no record to the store.
		open();
		assertEquals(sent.size(), records().size());
	}

	@Test
	public void redirectsToStoreAndFinishes() {
		String id = "details?id=com.pelsavio.tmmspersonal.cht";
		LandingPage page = open();
		// No activity is registered yet and activities are not checked, so starting the market URI
		// succeeds and the page finishes.
		assertEquals("market://" + id, shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());

		String web = "http://play.google.com/store/apps/" + id;
		// Only the web intent resolves now. checkActivities(true) makes starting an unresolved
		// intent throw, as on a device, so the market URI fails and LandingPage must fall back to
		// the web URL.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		shadowOf(app).checkActivities(true);
		page = open();
		assertEquals(web, shadowOf(page).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void settingsAndVersionStrings() {
		// initString(app) must run first. The static ServiceConfig fields read below are only
		// checked after it.
		initString(app);
		assertEquals("https://uniservice.example/UniService/", HTTP_UNI_URL);
		assertEquals("https://tmpn.example/TMPN/", HTTP_TMPN_URL);
		assertEquals("https://tmms.example/TMMS/", HTTP_TMMS_URL);
		assertEquals("https://omega.example/omega/", HTTP_OMEGA_SERVER);
		assertEquals("https://pmac.example/%1$s", PMAC_URL_FORMAT);
		assertEquals("pmac.example", PMAC_SERVER);
		assertEquals("000000", PMAC_CID);
		assertEquals("000000000000", SERVICE_SENDER_ID);
		assertEquals("1000", getVID(app));
		// Tags are TMMS. plus the class name, cut to 23 characters, the Android log tag limit.
		// TMMS. (5) plus AwsBuildNumberResponse (21) would make 26, so the name is cut to
		// AwsBuildNumberResp. VersionInfo fits whole.
		assertEquals("TMMS.AwsBuildNumberResp", makeLogTag(AwsBuildNumberResponse.class));
		assertEquals("TMMS.VersionInfo", makeLogTag(VersionInfo.class));
		// The full version adds the build to the version name. The AU and tracker strings keep
		// only major.minor.
		assertEquals("2.0.1009.9999", VersionInfo.getFullVerString());
		assertEquals("2.0", VersionInfo.getVerStringForAU());
		assertEquals("2.0", VersionInfo.gerVerStringForTracker());
	}
}
