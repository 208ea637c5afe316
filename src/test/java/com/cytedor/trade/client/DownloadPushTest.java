/*
 * Robolectric tests that drive the offerwall download and push actions through
 * TradeService.execute against a shared local OfferwallNetwork stub. Each test then checks the
 * tracking requests the stub recorded, the activities started on the shadow application, and the
 * action states in the push store. The helpers turn the callback into a Bundle, wait with
 * SdkTestApp.await, and pop started intents so that each check sees only later ones. Downloads run
 * on worker threads, so the tests poll instead of asserting at once.
 */
package com.cytedor.trade.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;

import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.IPushCallback;
import com.cytedor.trade.TradeService;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class DownloadPushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TradeClient client = SdkTestApp.client();
	private final OfferwallNetwork network;
	private final String files;

	public DownloadPushTest() throws IOException {
		network = OfferwallNetwork.shared();
		files = network.url() + "files/";
	}

	/**
	 * Only a false wifiOnly writes the flag, and leaving it out makes the download wait for Wi-Fi,
	 * as wifiOnlyWaitsForWifi expects.
	 */
	private static Bundle params(String url, boolean wifiOnly) {
		Bundle params = new Bundle();
		params.putString("offerwall.app.url", url);
		if (!wifiOnly) {
			params.putBoolean("offerwall.download.wifionly", false);
		}
		return params;
	}

	private static Bundle execute(String action, Bundle params) throws Exception {
		// The one-element array lets the lambda store the answer. A null result becomes an empty
		// Bundle so that ok can always be put into it, and await covers a callback that comes on
		// another thread.
		Bundle[] answer = { null };
		TradeService.execute(action, (ok, result, error) -> {
			answer[0] = result == null ? new Bundle() : result;
			answer[0].putBoolean("ok", ok);
		}, params);
		SdkTestApp.await(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Waits for an intent and then removes it, so the next call sees only starts made after this
	 * one.
	 */
	private Intent awaitStarted() throws Exception {
		SdkTestApp.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * True once any request recorded for the path contains every given fragment; it returns
	 * await's result, so a timeout gives false.
	 */
	private boolean sent(String path, String... parts) throws Exception {
		return SdkTestApp.await(() -> network.requests(path).stream()
				.anyMatch(r -> Arrays.stream(parts).allMatch(r::contains)));
	}

	/**
	 * Reads the state of the first record the push store holds under the action name, and throws
	 * when there is none.
	 */
	private int state(String action) {
		return client.getPushService().store.database.query(action, false, 1).get(0).getData().optInt("state");
	}

	@Test
	public void downloadReportsAndInstalls() throws Exception {
		String url = files + "a.apk";
		Bundle params = params(url, false);
		params.putString("offerwall_app_id", "com.example.a");
		// A download must send a download event for the app id and then start the package
		// installer on the task's finished file.
		assertTrue(execute("offerwall.app.download", params).getBoolean("ok"));
		assertTrue(sent("/sdk/track", "\"app\":\"com.example.a\"", "\"event\":\"download\""));
		Intent install = awaitStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(client.reliableDownloader.getTask(url).getFile()), install.getData());
		// A Bundle with no URL answers false.
		assertFalse(execute("offerwall.app.download", new Bundle()).getBoolean("ok"));
	}

	@Test
	public void percentPathAndStop() throws Exception {
		String url = files + "b.apk";
		Bundle params = params(url, false);
		// With autoinstall off, this test follows progress through percent instead of an installer
		// intent.
		params.putBoolean("offerwall.download.autoinstall", false);
		execute("offerwall.app.download", params);
		// await repeats the percent action until the worker has finished and the answer reaches
		// 100.
		assertTrue(SdkTestApp.await(() -> execute("offerwall.app.percent", params).getInt("percent") == 100));
		File file = new File(execute("offerwall.app.filepath", params).getString("path"));
		assertEquals(OfferwallNetwork.FILE_SIZE, file.length());
		// An unknown URL answers percent 0 and an empty path instead of failing.
		assertEquals(0, execute("offerwall.app.percent", params(url + "x", true)).getInt("percent"));
		assertEquals("", execute("offerwall.app.filepath", params(url + "x", true)).getString("path"));
		assertTrue(execute("offerwall.app.stopdownload", params).getBoolean("ok"));
		// stopdownload marks the task itself as cancelled.
		assertTrue(client.reliableDownloader.getTask(url).isCancelled());
		// With null params each of these actions answers false.
		for (String action : new String[] { "percent", "filepath", "stopdownload" }) {
			assertFalse(execute("offerwall.app." + action, null).getBoolean("ok"));
		}
	}

	@Test
	public void pushEnableDisableAndHandler() {
		// Disable and enable are checked through new PushAgent instances, so the flag must outlast
		// the running agent, and the device id must match across instances.
		PushAgent agent = client.getPushService().agent;
		TradeService.execute("push/disable", null, null);
		assertFalse(new PushAgent(app, null).isEnabled());
		TradeService.execute("push/enable", null, null);
		assertTrue(new PushAgent(app, null).isEnabled());
		assertEquals(agent.getDeviceId(), new PushAgent(app, null).getDeviceId());
		IPushCallback handler = new IPushCallback() {
		};
		client.addPushHandler(handler);
		assertTrue(agent.handlers.contains(handler));
	}

	@Test
	public void rewardStageOneOpensStoreOrDownloads() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		client.setCurrentActivity(activity);
		// Stage 1 with no URL opens the market page for the package. With a URL it queues a
		// DownloadManager request, and the completion broadcast for id 0 must lead to state 7 and
		// an installer on a file named after the title "F".
		client.runRewardAction("com.example.e", null, "E", 1);
		assertEquals("market://details?id=com.example.e", shadowOf(activity).getNextStartedActivity().getDataString());
		client.runRewardAction("com.example.f", files + "f.apk", "F", 1);
		shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		Intent install = awaitStarted();
		assertEquals(7, state("com.example.f"));
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("F.apk"));
	}

	@Test
	public void startedAppRunsStageThreeAndIsReportedOpen() throws Exception {
		String pkg = "com.example.h";
		// The package starts at stage 1 with a recorded download event and a sent action. Once the
		// shadow ActivityManager lists it as running, one WATCH_INTERVAL of main-looper time must
		// yield an earn call with stage=3 and state 3, and 5 more seconds a launch event.
		client.getPreferenceStore().put(pkg, 1);
		client.trackDownloadEvent(pkg, "{\"event\":\"download\",\"app\":\"" + pkg + "\"}", 1);
		client.getPushService().sendAction(pkg, 1);
		// Runs what sendAction posted to the main looper before the process list changes.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pkgList = new String[] { pkg };
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JsonUtils.WATCH_INTERVAL));
		assertTrue(sent("/api/", "earn?gid=" + pkg, "stage=3"));
		assertEquals(3, state(pkg));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(sent("/sdk/track", "\"app\":\"" + pkg + "\"", "\"event\":\"launch\""));
	}

	@Test
	public void sendActionRecordsIt() {
		client.getPushService().sendAction("com.example.g", 1);
		// sendAction alone records state 1.
		assertEquals(1, state("com.example.g"));
	}

	@Test
	public void wifiOnlyWaitsForWifi() throws Exception {
		String url = files + "c.apk";
		execute("offerwall.app.download", params(url, true));
		// The fixed pause gives a download that started too early time to reach the stub before
		// the test asserts that none did.
		Thread.sleep(300);
		assertTrue(network.requests("/files/c.apk").isEmpty());
		// A connected Wi-Fi network lets the second download call start the transfer.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		execute("offerwall.app.download", params(url, true));
		assertTrue(sent("/files/c.apk"));
	}

	@Test
	public void stopEndsTransferUnderWay() throws Exception {
		// The local server sends 4096 bytes every 10 ms against a declared length of 1 << 26, so
		// the transfer is still running when stop arrives. Write errors after the client leaves
		// are swallowed.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 1 << 26);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write(new byte[4096]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (Exception closed) {
			}
		});
		slow.start();
		String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.apk";
		execute("offerwall.app.download", params(url, false));
		File file = client.reliableDownloader.getTask(url).getFile();
		File part = new File(file.getPath() + ".part");
		// The .part file appearing shows that bytes are flowing; after stop it must be deleted,
		// and the final file must never appear.
		assertTrue(SdkTestApp.await(part::exists));
		execute("offerwall.app.stopdownload", params(url, false));
		assertTrue(SdkTestApp.await(() -> !part.exists()));
		assertFalse(file.exists());
		slow.stop(0);
	}

	@Test
	public void finishedFileIsReusedWithinCacheDuration() throws Exception {
		String url = files + "d.apk";
		execute("offerwall.app.download", params(url, false));
		awaitStarted();
		// A second download of the finished file inside the cache window starts the installer
		// again without a new request to the stub.
		execute("offerwall.app.download", params(url, false));
		assertNotNull(awaitStarted());
		assertEquals(1, network.requests("/files/d.apk").size());
		File file = client.reliableDownloader.getTask(url).getFile();
		// Back-dating the file by 25 hours puts it outside the cache window in effect, so the
		// third call fetches it again.
		file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		execute("offerwall.app.download", params(url, false));
		assertTrue(SdkTestApp.await(() -> network.requests("/files/d.apk").size() == 2));
	}

	@Test
	public void onlyListedActionsAreMarkedWhileSessionIsOpen() {
		TradeActions push = client.getPushService();
		push.sendAction("a", 1);
		push.sendAction("b", 1);
		// While a session is open, listed names that have records move to state 3, unlisted ones
		// keep 1, and a listed name with no record gets none. With the session null, nothing
		// changes.
		push.removeListed(Set.of("a", "c"));
		assertEquals(3, state("a"));
		assertEquals(1, state("b"));
		assertTrue(push.store.database.query("c", false, 0).isEmpty());
		push.session = null;
		push.removeListed(Set.of("b"));
		assertEquals(1, state("b"));
	}
}
