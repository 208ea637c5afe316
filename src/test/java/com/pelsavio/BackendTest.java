/*
 * Tests LandingPage's device activation and TMClient's callback and blocking calls against
 * DeviceBackend, a local HTTP server that records each request. It answers OK,
 * ACTIVATION_DATA_IS_EXIST, DEVICE_NOT_FOUND or INVALID_PARAMETER depending on the uid it is sent.
 * One server serves the whole class loader: tmclient.url is set once, and the records are cleared
 * before every test. Failure cases stop the server and restart it in finally on the same port, so
 * later tests still reach it. Asynchronous answers are awaited by pumping the main looper.
 */
package com.pelsavio;

import static org.junit.Assert.*;
import static com.pelsavio.util.PreferUtil.SharedKeys.DEVICE_ACTIVATED_VERSION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.pelsavio.rest.request.*;
import com.pelsavio.rest.response.AwsResponse;
import com.pelsavio.stubs.DeviceBackend;
import com.pelsavio.tmmssuite.consumer.login.ui.LandingPage;
import com.pelsavio.util.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device activation and TMClient against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private static DeviceBackend backend;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = DeviceBackend.shared();
		System.setProperty("tmclient.url", backend.url());
	}

	@Before
	public void clear() {
		// This empties both the request list and the activated uids. Each test therefore starts
		// with an unknown device, and requests().get(0) is its own first call.
		backend.clear();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Waits up to 500 rounds of 20 ms, about 10 s, then fails the test if the condition still
		// does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens LandingPage and waits until it has handled the activation answer. */
	private LandingPage openAndAwaitAnswer() throws InterruptedException {
		// Earlier log lines are dropped first; otherwise a message from a previous open would end
		// the wait at once.
		ShadowLog.clear();
		LandingPage page = Robolectric.buildActivity(LandingPage.class).setup().get();
		// Either the success line or any line containing error ends the wait, so a failed
		// activation returns here too instead of timing out.
		await(() -> ShadowLog.getLogsForTag("DrSafety_preload").stream()
				.anyMatch(l -> l.msg.contains("sendDeviceActivation!") || l.msg.contains("error")));
		return page;
	}

	private boolean activated() {
		// Activated means both records are saved: the stored version equals the app's version, and
		// awsActivateFlag is true. A half-saved result counts as not activated.
		return "2.0.1009".equals(PreferUtil.getSharedValue(DEVICE_ACTIVATED_VERSION))
				&& app.getSharedPreferences("aws_sp", 0).getBoolean("awsActivateFlag", false);
	}

	@Test
	public void activationIsSavedOnOkAndOnExisting() throws Exception {
		LandingPage page = openAndAwaitAnswer();
		assertTrue(activated());
		// The fields merge the JSON body with any query parameters. The expected map must match
		// exactly, so an added, dropped or renamed field fails.
		Map<String, Object> sent = backend.requests().get(0).fields;
		Map<String, Object> e = new HashMap<>();
		e.put("vid", "1000");
		e.put("lang", LangMapping.getMapLang(app.getResources().getConfiguration().locale.toString()));
		e.put("pid", "TMMS");
		e.put("uid", page.guidGenerate(app));
		e.put("imei", page.getIMEI(app));
		e.put("brand", Build.MANUFACTURER);
		e.put("model", Build.MODEL);
		e.put("version", "2.0.1009");
		e.put("region", RegionHelper.getRegion());
		assertEquals(e, sent);

		// data wiped: the backend knows the device and answers ACTIVATION_DATA_IS_EXIST
		app.getSharedPreferences("aws_sp", 0).edit().clear().commit();
		PreferUtil.setSharedValue(DEVICE_ACTIVATED_VERSION, null);
		openAndAwaitAnswer();
		assertTrue(activated());
		// Two requests were made: the second open sent activation again, and the
		// ACTIVATION_DATA_IS_EXIST answer was still saved as activated.
		assertEquals(2, backend.requests().size());
	}

	@Test
	public void otherErrorOrFailureSavesNothing() throws Exception {
		// no device id at all: the backend refuses the activation (INVALID_PARAMETER)
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		openAndAwaitAnswer();
		// One request reached the backend, but its error answer saved nothing.
		assertEquals(1, backend.requests().size());
		assertFalse(activated());

		// With the server stopped, the call fails at the connection. openAndAwaitAnswer still
		// needs an error line in the log to return.
		backend.stop();
		try {
			openAndAwaitAnswer();
		} finally {
			backend.start();
		}
		assertFalse(activated());
	}

	@Test
	public void nothingIsSentOfflineOrWhenThisVersionIsActivated() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The first open runs offline and the second has this version already stored, so neither
		// may send. The only counted request comes from the third open, whose stored 1.0 differs.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LandingPage.class).setup();
		shadowOf(cm).setActiveNetworkInfo(online);
		PreferUtil.setSharedValue(DEVICE_ACTIVATED_VERSION, "2.0.1009");
		Robolectric.buildActivity(LandingPage.class).setup();
		PreferUtil.setSharedValue(DEVICE_ACTIVATED_VERSION, "1.0");
		openAndAwaitAnswer();
		assertEquals(1, backend.requests().size());
	}

	@Test
	public void callbackCallsGiveAnswerOrError() throws Exception {
		List<String> got = new ArrayList<>();
		// Records status and code for a response, or the error message when r is null. List order
		// follows the order in which callbacks arrive.
		TMClient.ResponseCallback cb = (r, e) -> got.add(r == null ? e.getErrorMessage() : r.getStatus() + " " + r.getCode());
		Runnable send = () -> {
			TMClient.getInstance().awsRegisterPush(new RegisterPushRequest(), cb);
			TMClient.getInstance().awsLinkSocialAccount(new LinkSocialAccountRequest(), cb);
			TMClient.getInstance().awsUpdateDeviceInfo(new UpdateDeviceInfoRequest(), cb);
		};
		send.run();
		await(() -> got.size() == 3);
		backend.stop();
		try {
			send.run();
			await(() -> got.size() == 6);
		} finally {
			backend.start();
		}
		// These requests carry no uid, so the backend refuses each with INVALID_PARAMETER. With
		// the server stopped, the three messages come from Retrofit failures instead.
		assertEquals(Collections.nCopies(3, "ERROR INVALID_PARAMETER"), got.subList(0, 3));
		for (String failure : got.subList(3, 6)) {
			assertTrue(failure, failure.contains("RetrofitError"));
		}
	}

	@Test
	public void blockingCallsGiveAnswerOrNull() throws Exception {
		ForceUpdateRequest update = new ForceUpdateRequest();
		update.setVid("1000");
		update.setPid("TMMS");
		update.setUid("u1");
		update.setVersion("2.0.1009");
		update.setBuild("9999");
		update.setLang("en_US");
		update.setLaunchCount(3);
		TMClient c = TMClient.getInstance();
		// One worker thread runs the blocking calls one at a time, each awaited with get().
		// Requests therefore reach the backend in the listed order, and get(0) below is the
		// force-update call.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		List<Callable<AwsResponse>> calls = Arrays.asList(() -> c.awsForceUpdate(update),
				() -> c.awsSendDrLevelInfo(new SendDrLevelInfoRequest()), () -> c.awsQueryDrLevelInfo(new SendDrLevelInfoRequest()));
		// The update carries uid u1, but nothing has been activated since clear(), so the answer
		// is DEVICE_NOT_FOUND. The other two requests carry no uid.
		assertEquals("DEVICE_NOT_FOUND", worker.submit(calls.get(0)).get().getCode());
		assertEquals("INVALID_PARAMETER", worker.submit(calls.get(1)).get().getCode());
		assertEquals("INVALID_PARAMETER", worker.submit(calls.get(2)).get().getCode());
		DeviceBackend.Request get = backend.requests().get(0);
		// Force update goes out as a GET with its fields as query parameters. TreeMap sorts them
		// so the string compares in a fixed order, and the launch count arrives as the string 3.
		assertEquals("GET /api/getBuildNumber {build=9999, lang=en_US, launchCount=3, pid=TMMS, uid=u1, version=2.0.1009, vid=1000}",
				get.method + " " + get.path + " " + new TreeMap<>(get.fields));
		backend.stop();
		try {
			for (Callable<AwsResponse> call : calls) {
				// With the server down, each blocking call gives null instead of throwing.
				assertNull(worker.submit(call).get());
			}
		} finally {
			backend.start();
		}
	}
}
