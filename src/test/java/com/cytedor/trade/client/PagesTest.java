/*
 * Robolectric tests of the web page packages unpacked into the files directory and of the
 * TradeActivity screens that page actions open. Start-up unpacks tmkit and webTM from bundled zips
 * and updates webTM from the stub, so tests that read pages first wait in awaitPages. open runs an
 * action and reads the Url extra of the next started activity, which must be TradeActivity.
 * assertDevice checks the device id and MAC query parameters added to the pages.
 */
package com.cytedor.trade.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.core.util.FileUtils;
import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The page packages and the screens the page actions open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class PagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File files = app.getFilesDir();

	@Before
	public void bluetooth() {
		// A fixed Bluetooth address lets assertDevice expect it in the bmac parameter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
	}

	private String text(String path) {
		// If readText gives null, String.valueOf turns it into "null", so contains checks fail
		// instead of throwing.
		return String.valueOf(FileUtils.readText(new File(files, path)));
	}

	/** tmkit unzipped, webTM updated to 2.0 and its archive deleted. */
	private void awaitPages() throws Exception {
		assertTrue(SdkTestApp.await(() -> text("tmkit/meta.js").contains("1.0")
				&& text("webTM/meta.js").contains("2.0") && !new File(files, "tempTM").exists()));
	}

	private static Bundle bundle(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}

	private Uri open(String action, Bundle params) {
		TradeService.execute(action, null, params);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(TradeActivity.class.getName(), next.getComponent().getClassName());
		return Uri.parse(next.getStringExtra("Url"));
	}

	private void assertPage(String path, Uri url) {
		assertEquals(new File(files, path), new File(url.getPath()));
	}

	private void assertDevice(Uri url) {
		assertEquals(SdkTestApp.client().getPushService().agent.getDeviceId(), url.getQueryParameter("did"));
		assertEquals("00:11:22:33:44:55", url.getQueryParameter("bmac"));
		assertEquals("02:00:00:00:00:00", url.getQueryParameter("wmac"));
	}

	/** A PageManager of the test's own checks the page at <stand-in><path>. */
	private void update(String path, String name) throws Exception {
		OfferwallNetwork network = OfferwallNetwork.shared();
		// Clearing the requests first lets the wait below see only this check's meta.js fetch.
		network.requests.clear();
		PageManager pages = new PageManager(app, SdkTestApp.client().getRemoteConfig());
		PageManager.PageInfo page = pages.createPageInfo(network.url() + path, name,
				"/com/cytedor/trade/internal/package.zip", "package.zip", "index.html", "temp" + name);
		// checkUpdate finishes in the background, and updating turning false after the meta.js
		// request marks the end.
		pages.checkUpdate(page);
		assertTrue(SdkTestApp.await(() -> !network.requests("/" + path + "meta.js").isEmpty() && !page.updating));
	}

	@Test
	public void startUnzipsBundledPackagesAndUpdatesOffers() throws Exception {
		awaitPages();
		assertTrue(text("webTM/index.html").contains("Offerwall 2.0"));
	}

	@Test
	public void offerwallOpensUnpackedIndexWithQuery() throws Exception {
		awaitPages();
		File icon = new File(app.getCacheDir(), "logo.png");
		FileUtils.copyStream(new ByteArrayInputStream("png".getBytes()), icon);
		Uri url = open("pelsavio", bundle("titletext", "My Offers", "titleicon", "file://" + icon));
		assertPage("webTM/index.html", url);
		assertEquals(app.getPackageName(), url.getQueryParameter("from_gid"));
		assertEquals("kit", url.getQueryParameter("Channel"));
		assertEquals("My{space}Offers", url.getQueryParameter("titletext"));
		assertEquals("img/logo.png", url.getQueryParameter("titleicon"));
		assertEquals("png", text("webTM/img/logo.png"));
		// The text after pelsavio/ becomes the gmobich parameter, and null params still open the
		// index.
		assertEquals("acc", open("pelsavio/acc", new Bundle()).getQueryParameter("gmobich"));
		assertPage("webTM/index.html", open("pelsavio", null));
	}

	@Test
	public void appDetailOpensDetailPageOfMeta() throws Exception {
		awaitPages();
		// locale, tag and cid become Locale, Tag and id on detail.html, with From=sdk added.
		Uri url = open("pelsavio/appdetail", bundle("offerwall_app_cid", "gp-1", "locale", "zh_TW", "tag", "top"));
		assertPage("webTM/detail.html", url);
		assertEquals("gp-1", url.getQueryParameter("id"));
		assertEquals("zh_TW", url.getQueryParameter("Locale"));
		assertEquals("top", url.getQueryParameter("Tag"));
		assertEquals("sdk", url.getQueryParameter("From"));
		assertPage("webTM/detail.html", open("pelsavio/appdetail", null));
	}

	@Test
	public void minikitOpensKitWithDevice() throws Exception {
		awaitPages();
		Uri url = open("pelsavio/minikit", new Bundle());
		assertPage("tmkit/index.html", url);
		assertDevice(url);
		assertEquals("kit", url.getQueryParameter("Channel"));
		assertDevice(open("pelsavio/minikit", null));
	}

	@Test
	public void campaignAndStorageOpenTheirPagesOrTheErrorPage() throws Exception {
		String base = OfferwallNetwork.shared().url();
		// campaign and ASUS/Storage open remote pages of the stub with the device parameters;
		// without params, each opens its error page instead.
		Uri url = open("campaign", bundle("campaign_id", "c-9"));
		assertTrue(url.toString().startsWith(base + "campaigns/c-9/?"));
		assertDevice(url);
		url = open("ASUS/Storage", new Bundle());
		assertTrue(url.toString().startsWith(base + "offers/asus/?"));
		assertDevice(url);
		assertEquals("kit", url.getQueryParameter("Channel"));
		assertEquals(base + "campaigns/error", open("campaign", null).toString());
		assertEquals(base + "offers/asus/error", open("ASUS/Storage", null).toString());
	}

	@Test
	public void keptCampaignCallbackGetsTheResultGiven() {
		List<String> answers = new ArrayList<>();
		// One callback is kept at a time. finishCampaign answers the campaign's callback with true
		// and no result, a new action answers the previously kept callback with false, and
		// completeCampaign delivers its Bundle. The last finishCampaign finds no callback left,
		// and idle runs what was posted to the main looper before the check.
		ICallback callback = (success, result, error) -> answers.add(success + " " + (result == null ? null : result.getString("k")));
		TradeService.execute("campaign", callback, bundle("campaign_id", "c-9"));
		SdkTestApp.client().finishCampaign(true);
		TradeService.execute("ASUS/Storage", (success, result, error) -> answers.add("replaced " + success), null);
		TradeService.execute("ASUS/Storage", callback, null);
		SdkTestApp.client().completeCampaign(false, bundle("k", "v"), null);
		SdkTestApp.client().finishCampaign(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("true null", "replaced false", "false v"), answers);
	}

	@Test
	public void screenLoadsUrlWithProgressUntilLoaded() {
		String page = "file:///pages/index.html";
		Intent intent = new Intent(app, TradeActivity.class).putExtra("Url", page)
				.putExtra("LoadingTitle", "Loading").putExtra("LoadingMessage", "Please wait");
		// The WebView is the first child of the content view, and the progress dialog shows the
		// LoadingTitle and LoadingMessage extras until onPageFinished.
		TradeActivity screen = Robolectric.buildActivity(TradeActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Loading", shadowOf(progress).getTitle());
		assertEquals("Please wait", shadowOf(progress).getMessage());
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		assertFalse(progress.isShowing());
	}

	@Test
	public void packageWithEntryOutsideItsFolderIsRefused() throws Exception {
		update("bad/", "badTM");
		assertFalse(new File(files, "escaped.html").exists());
		assertTrue(text("badTM/meta.js").contains("1.0"));
	}

	@Test
	public void sameVersionDownloadsNothing() throws Exception {
		awaitPages();
		// Checking webTM again at the same version fetches meta.js but never package.zip.
		update("pages/", "webTM");
		assertTrue(OfferwallNetwork.shared().requests("/pages/package.zip").isEmpty());
	}

	@Test
	public void titleIconFromAssetsOrDrawableIsCopiedBesideThePage() throws Exception {
		Uri url = open("pelsavio", bundle("titleicon", "assets://geoid_map/README.md"));
		assertEquals("img/README.md", url.getQueryParameter("titleicon"));
		assertTrue(new File(files, "webTM/img/README.md").length() > 0);
		url = open("pelsavio", bundle("titleicon", "drawable://{\"name\":\"star.png\",\"id\":" + android.R.drawable.star_on + "}"));
		assertEquals("img/star.png", url.getQueryParameter("titleicon"));
		assertTrue(new File(files, "webTM/img/star.png").length() > 0);
		assertEquals("file:///none.png", open("pelsavio", bundle("titleicon", "file:///none.png")).getQueryParameter("titleicon"));
	}
}
