/*
 * Robolectric tests of TradeService start-up and of the client's core services. They cover the INI
 * files and options that configure the client, the database tables it creates, the data store that
 * keeps records, and small helpers for query strings, the clipboard and the package list. The
 * execute helper stores the callback's ok flag and error in a shared array and waits until the
 * flag is set.
 */
package com.cytedor.trade.client;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.common.util.data.ActionRecord;
import com.common.http.HttpRequest;
import com.core.util.FileUtils;
import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.TradeService;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class FoundationTest {
	/**
	 * answer[0] holds the ok flag and answer[1] the error of the last callback; a non-null
	 * answer[0] is what execute waits for.
	 */
	private final Object[] answer = new Object[2];

	private void execute(String action, Bundle params) throws Exception {
		TradeService.execute(action, (ok, result, error) -> {
			answer[0] = ok;
			answer[1] = error;
		}, params);
		assertTrue(SdkTestApp.await(() -> answer[0] != null));
	}

	@Test
	public void startReadsTheIniAndCreatesTheParts() throws Exception {
		TradeClient client = SdkTestApp.client();
		Context context = client.getContext();
		String url = OfferwallNetwork.shared().url();
		assertTrue(client.isInitialized());
		assertTrue(TradeService.DEBUG);
		// The raw API URL keeps its {mcc} placeholder. The base URL has it replaced by an empty
		// country, which gives api//.
		assertEquals(url + "api/{mcc}/", client.apiUrlRaw);
		assertEquals(url + "api//", client.apiBaseUrl);
		assertEquals(url + "api//", client.remoteService.apiBaseUrl);
		// Counts how many of the five named tables exist in the push database; 5 means all of them
		// were created.
		assertEquals(5, context.openOrCreateDatabase("com.cytedor.PushServiceDatabase", 0, null).rawQuery("SELECT name FROM sqlite_master WHERE name IN ('Popups', 'Data', 'AppStatus', 'ReliableDownloadManager', 'WebData')", null).getCount());
		assertNotNull(client.reliableDownloader);
		assertNotNull(client.getPushService().agent);
		final Thread[] ranOn = new Thread[1];
		HttpRequest request = client.getRemoteConfig().request(url + "sdk/");
		// execute(false) must deliver its listener on a thread other than the test's own.
		request.setListener(done -> ranOn[0] = Thread.currentThread()).execute(false);
		assertTrue(SdkTestApp.await(() -> ranOn[0] != null));
		assertNotSame(Thread.currentThread(), ranOn[0]);
		// Start-up also writes the API base to a log file in external storage.
		File log = new File(Environment.getExternalStorageDirectory(), "go2." + context.getPackageName() + ".log");
		assertTrue(FileUtils.readFile(log).contains("API Url Base : " + url + "api//"));
	}

	@Test
	public void iniLinesOverrideOptionsAndSkipComments() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Appends to the INI in the files directory. The spaced pair is trimmed, and lines
		// starting with # or //, as well as a line with no =, must not become options.
		FileWriter ini = new FileWriter(new File(app.getFilesDir(), "go2." + app.getPackageName() + ".ini"), true);
		ini.write(" Channel = from ini \n# Channel=x\n// LoadingTitle=y\nno pair\n");
		ini.close();
		// A second INI in shared storage and the options also set Channel, but the value from the
		// files-directory INI wins.
		ini = new FileWriter(new File(Environment.getExternalStorageDirectory(), "go2." + app.getPackageName() + ".ini"));
		ini.write("Channel=from shared storage\n");
		ini.close();
		Bundle options = new Bundle();
		options.putString("Channel", "from options");
		// Clearing the static instance lets start run its setup again, and DEBUG is reset so the
		// test shows that start sets it once more.
		ReflectionHelpers.setStaticField(TradeService.class, "instance", null);
		TradeService.DEBUG = false;
		assertTrue(TradeService.start(app, "key", "secret", options));
		assertTrue(TradeService.DEBUG);
		assertEquals("from ini", SdkTestApp.client().getChannel());
		assertFalse(options.containsKey("# Channel"));
		assertFalse(options.containsKey("// LoadingTitle"));
		assertFalse(options.containsKey("no pair"));
	}

	@Test
	public void secondStartKeepsTheFirst() {
		TradeClient client = SdkTestApp.client();
		Application app = RuntimeEnvironment.getApplication();
		String apiBaseUrl = client.apiBaseUrl;
		Bundle options = new Bundle();
		options.putString("Channel", "again");
		// A repeated start for the same app answers true but changes nothing. A different package
		// name is refused, and the first client, context and channel stay.
		assertTrue(TradeService.start(app, "key", "secret", options));
		assertEquals(apiBaseUrl, client.apiBaseUrl);
		assertFalse(TradeService.start(new Application() {
			@Override
			public String getPackageName() {
				return "other.app";
			}

			@Override
			public File getFilesDir() {
				return app.getFilesDir();
			}
		}, "key", "secret", options));
		assertSame(client, SdkTestApp.client());
		assertSame(app, client.getContext());
		assertEquals("Go2 rewards", client.getChannel());
	}

	@Test
	public void dataActionAndRecordDataKeepRecords() throws Exception {
		TradeClient client = SdkTestApp.client();
		long before = System.currentTimeMillis();
		Bundle params = new Bundle();
		params.putString("data", "{\"step\":2}");
		// data/<name> stores the parsed JSON under type custom_<name>, and recordData stores it
		// under its own type. Each record holds exactly type, data and at, with at taken when it
		// is stored.
		execute("data/pelsavio.activation", params);
		assertEquals(true, answer[0]);
		client.recordData("install", new JSONObject("{\"id\":\"p\"}"));
		List<ActionRecord> records = client.getDataStore().query(null, false, 0);
		JSONObject custom = records.get(records.size() - 2).getData();
		JSONObject plain = records.get(records.size() - 1).getData();
		assertEquals("custom_pelsavio.activation", custom.getString("type"));
		assertEquals("{\"step\":2}", custom.getJSONObject("data").toString());
		assertEquals("install", plain.getString("type"));
		assertEquals("{\"id\":\"p\"}", plain.getJSONObject("data").toString());
		for (JSONObject record : new JSONObject[] { custom, plain }) {
			assertEquals(3, record.length());
			assertTrue(record.getLong("at") >= before && record.getLong("at") <= System.currentTimeMillis());
		}
	}

	@Test
	public void badJsonDataAnswersFalseAndKeepsNothing() throws Exception {
		int kept = SdkTestApp.client().getDataStore().query(null, false, 0).size();
		Bundle params = new Bundle();
		params.putString("data", "not json");
		params.putString("cytedor_app_id", "app");
		// After init_cytedor_app_data, unparsable data must answer false with a JSONException and
		// leave the record count unchanged.
		TradeService.execute("init_cytedor_app_data", null, params);
		execute("data/pelsavio.activation", params);
		assertEquals(false, answer[0]);
		assertTrue(answer[1] instanceof JSONException);
		assertEquals(kept, SdkTestApp.client().getDataStore().query(null, false, 0).size());
	}

	@Test
	public void utilitiesServeTheApp() throws Exception {
		TradeClient client = SdkTestApp.client();
		Context context = client.getContext();
		Bundle query = new Bundle();
		query.putString("q", "a b&c");
		// Values are form-encoded, so a space becomes + and & becomes %26. Once UNIQUE_USER_ID is
		// stored, user_id is appended.
		assertEquals("q=a+b%26c", client.buildQueryString(query));
		context.getSharedPreferences("com.cytedor.TradeServiceStorage", 0).edit().putString("UNIQUE_USER_ID", "U 1").commit();
		assertEquals("q=a+b%26c&user_id=U+1", client.buildQueryString(query));
		client.copyToClipboard("code-7", "Copied");
		assertEquals("code-7", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());
		// The app's own package must appear with its id and version name.
		assertTrue(client.listInstalledPackages().toString().contains("{\"id\":\"" + context.getPackageName() + "\",\"ver\":\"2.0.1009\"}"));
	}
}
