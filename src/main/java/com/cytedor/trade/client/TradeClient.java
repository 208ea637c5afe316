/*
 * Acts as the central client of the rewards SDK and holds nearly all of its shared state. init
 * must run first: it reads option overrides, fills the {mcc} placeholder in the base URLs, and
 * builds the database tables, stores, network client, HTTP requester, local web pages, push agent,
 * downloader and app watcher. handleAction turns action strings into either a TradeActivity page
 * whose URL carries the params plus device fields, or a network check whose answer goes to
 * campaignCallback. Only one campaignCallback is held at a time, and a newer action first answers
 * the older one with false. Reward stages are kept per package in the preference store. Download,
 * install and launch tracking moves through the AppTrackMsg shared preferences and ends in
 * broadcasts.
 */
package com.cytedor.trade.client;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.core.net.Downloader;
import com.core.net.HttpClient;
import com.core.net.MemoryStore;
import com.core.net.NetworkClient;
import com.core.net.ReliableDownloadManager;
import com.core.net.Store;
import com.core.net.TradeCallback;
import com.core.storage.PreferenceStoreType;
import com.core.util.Database;
import com.core.util.DeviceInfo;
import com.core.util.ErrorLogger;
import com.core.util.FileUtils;
import com.cytedor.trade.Actions;
import com.cytedor.trade.ICallback;
import com.cytedor.trade.IPushCallback;
import com.cytedor.trade.TradeActivity;
import com.cytedor.trade.TradeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which casts TradeService.getInstance(). Most fields stay null
 * until init has run with a non-null application.
 */
public final class TradeClient implements Actions {

	public final class Reserved {
	}

	/**
	 * Records one DownloadManager id queued by download. removePendingDownload drops the entry
	 * when the completion broadcast for that id arrives.
	 */
	final class DownloadEntry {
		public long downloadId;
	}

	private Store memoryStore;
	private Store diskStore;
	private NetworkClient remoteConfig;
	private Database storage;
	private DownloadManager downloadManager;
	/**
	 * Tables of the database opened in init. Each has auto-save turned on there.
	 */
	private Database.Table popupsStore;
	private Database.Table dataStore;
	private Database.Table appStatusStore;
	private Database.Table downloadStore;
	private Database.Table webDataStore;

	/**
	 * Set once by init. A non-null value is what isInitialized reports and what stops a second
	 * init from repeating the setup.
	 */
	Context context = null;

	private Activity currentActivity = null;

	String apiBaseUrl = "http://as{mcc}.adnet.example/gmas/0.4/";
	String pageBaseUrl = "http://charge.offerhub.example/";
	String billingBaseUrl = "http://billing{mcc}.adnet.example/billing/1.0/";
	String sdkBaseUrl = "http://api.offerhub.example/";
	String sdkHomeUrl = "http://sdk.offerhub.example/";
	String campaignBaseUrl = "http://campaigns.offerhub.example/";
	private String offerBaseUrl = "http://offers.offerhub.example/";
	private String billingChargeUrl = "http://billing{mcc}.adnet.example/billing/1.0/";
	String offerwallDataUrl = "http://sdk.offerhub.example/";
	/**
	 * Templates kept before substitution, so the {mcc} placeholder can be filled again once the
	 * country code arrives.
	 */
	String apiUrlRaw = null;
	String billingUrlRaw = null;
	String pageUrlRaw = null;

	/**
	 * -1 means no balance has been received yet; getGollarBalance reports that as 0.
	 */
	private int gollarBalance = -1;

	/**
	 * Created in init. triggerCallback and the delayed launch report in trackDownloadEvent post to
	 * it.
	 */
	private Handler handler = null;

	/**
	 * Notified through triggerCallback whenever setGollarBalance sees a changed value.
	 */
	private ICallback defaultCallback = null;

	/**
	 * Callback of the action in progress. completeCampaign delivers to it once and then clears it.
	 */
	private ICallback campaignCallback = null;

	HttpRequester remoteService = null;
	private JsonUtils appWatcher = null;
	private PageManager webPackageManager = null;
	Downloader reliableDownloader = null;
	private TradeActions pushService = null;
	private OfferwallActions offerwallActions = null;

	private String loadingTitle = "Loading";
	private String loadingMessage = "Please wait ...";
	private String channel = "Go2 rewards";

	private String userId = null;

	/**
	 * Taken from the MinikitChannel option. Added as Channel to page requests that do not already
	 * carry one.
	 */
	public String minikitChannel = null;

	/**
	 * Page descriptors created once in init. resolveUrl prefers their local unpacked copy over the
	 * remote base URL.
	 */
	private PageManager.PageInfo pelsavioPackage = null;
	private PageManager.PageInfo tmkitPackage = null;
	private Reserved stateHolder = new Reserved();
	/**
	 * Created lazily by download on the first queued request.
	 */
	private ArrayList<DownloadEntry> pendingDownloads = null;

	/**
	 * Null until the country lookup in connectSession answers.
	 */
	String countryCode = null;

	public TradeExtension extension = null;

	/**
	 * Non-null after the first init. The crash handler installed there forwards every crash to
	 * this one after logging it.
	 */
	Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	/**
	 * Cleared and recomputed by the package scan in init. download uses it to decide whether to
	 * pin the store intent to a component.
	 */
	boolean googlePlayInstalled = true;

	/**
	 * connecting blocks a second session request while one is outstanding. Once sessionId is set,
	 * no further session requests are made.
	 */
	String sessionId = null;
	boolean connecting = false;

	private ICallback unusedCallback = null;

	/**
	 * Maps DownloadManager ids to the package id they were queued for. The completion receiver
	 * looks ids up here.
	 */
	Map<Long, String> downloadTargets = new HashMap<>();

	/**
	 * Created lazily by getPreferenceStore.
	 */
	private PreferenceStoreType preferenceStore = null;

	private void configureNotification(int id, int resIdSmallIcon, int resIdBigIcon, int resDesc, int resTitle) {
		// the notification resources are accepted but not applied
	}

	/**
	 * Removes only the first entry with a matching id. Returning right after the removal also
	 * keeps the loop from indexing past the shortened list. Nothing happens when the list was
	 * never created or the id is absent, for example -1 from a broadcast that carries no id.
	 */
	public final void removePendingDownload(long downloadId) {
		if (pendingDownloads != null) {
			int nCount = pendingDownloads.size();
			for (int i = 0; i < nCount; i++) {
				DownloadEntry entry = pendingDownloads.get(i);
				if (entry != null && entry.downloadId == downloadId) {
					pendingDownloads.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Turns every bundle entry into key=value, with the value made into text by string
	 * concatenation, so a null value becomes the text null. It then appends user_id from the
	 * preference store when one is saved and URL-encodes the list as UTF-8. For example, {a=1,
	 * b="x y"} with saved id u7 gives a=1&b=x+y&user_id=u7. Bundle key order is not fixed.
	 */
	public final String buildQueryString(Bundle bundle) {
		List<NameValuePair> list = new LinkedList<>();
		for (String key : bundle.keySet()) {
			list.add(new BasicNameValuePair(key, "" + bundle.get(key)));
		}
		String uniqueUserId = getPreferenceStore().getString("UNIQUE_USER_ID", null);
		if (uniqueUserId != null) {
			list.add(new BasicNameValuePair("user_id", uniqueUserId));
		}
		return URLEncodedUtils.format(list, "UTF-8");
	}

	private String resolveUrl(String prefix,
			Bundle data, PageManager.PageInfo info, String subdir) {
		String url = null;
		if (info == null) {
			url = null;
		} else {
			url = info.baseUrl + prefix;
			if (webPackageManager != null
					&& webPackageManager.getPageFile(info).exists()) {
				if (subdir == null) {
					url = "file:///"
							+ webPackageManager.getPageFile(info)
							.getAbsolutePath() + prefix;
				} else {
					File metaFile = webPackageManager.getMetaFile(info, subdir);
					if (metaFile != null) {
						url = "file:///"
								+ metaFile.getAbsolutePath()
								+ prefix;
					}
				}
			}
			// Uses & when the URL already contains ?, so an existing query is extended rather than
			// broken.
			if (data != null) {
				url = url
						+ ((url
								.lastIndexOf('?') != -1 ? "&" : "?")
								+ buildQueryString(data));
			}
		}
		return url;
	}

	/**
	 * Looks up the local URI of the finished download and opens the system package installer view
	 * for it. Any failure is only logged, such as no row for the id or a null URI column.
	 */
	public final void installDownloadedApk(long id) {
		try {
			final DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
			final Cursor c = downloadManager.query(query);

			// The query filters by a single id, so the first row is the only row of interest.
			c.moveToFirst();
			final String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			c.close();

			ErrorLogger.log("Install " + uriString);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because context is the application context, not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(uriString), "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Runs the full setup only on the first call with a non-null application and then returns
	 * true. Later calls log a warning and return true only when given the same application object.
	 * A null application returns false.
	 */
	public final boolean init(Application application, String appKey,
			String appSecret, Bundle options) {
		boolean bError = true;
		// Installs the logging crash handler only once, even across repeated init calls, so the
		// chain never wraps itself.
		if (previousExceptionHandler == null) {
			previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					ErrorLogger.logError(ex);
					previousExceptionHandler.uncaughtException(thread, ex);
				}
			});
		}

		if (application != null) {
			// Handler binds to the looper of the thread that calls init, so callbacks posted later
			// run on that thread.
			handler = new Handler();
			Bundle bundle = (options == null) ? new Bundle() : options;

			String configIni = null;

			String packageName = application.getPackageName();

			// a config file in the app's own files folder turns on debugging and overrides options
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// The file is go2.<package name>.ini in the app's internal files folder. It is
				// only read when external storage reports mounted.
				File configFile = new File(application.getFilesDir(),
						"go2." + packageName + ".ini");
				Log.d(packageName, configFile + " : " + configFile.exists());
				if (configFile.exists()) {
					TradeService.DEBUG = true;
					ErrorLogger.setDebug(TradeService.DEBUG);
					try {
						configIni = FileUtils.readFile(configFile);
					} catch (IOException e) {
						configIni = null;
					}
				}
			}

			if (TradeService.DEBUG) {
				ErrorLogger.init(application, "go2." + packageName, Log.WARN, Log.DEBUG);
			}
			if (configIni != null) {
				String[] lines = configIni.split("\n");
				if (lines != null) {
					for (String line : lines) {
						int pos = line.indexOf('=');
						if (pos != -1) {
							String k = line.substring(0, pos).trim();
							if (k.startsWith("//") || k.startsWith("#")) {
								// ignore comment
							}
							else {
								String v = line.substring(pos+1).trim();
								bundle.putString(k, v);
								ErrorLogger.log(k+"="+v);
							}
						}
					}
				}
			}

			// Everything in this block runs once. Setting context first is the marker that later
			// init calls check.
			if (context == null) {
				context = application;
				apiBaseUrl = "http://as{mcc}.adnet.example/gmas/0.4/";
				billingBaseUrl = "http://billing{mcc}.adnet.example/billing/1.0/";

				application.getSystemService(Context.WIFI_SERVICE);
				downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				final TradeClient client = this;

				// On a completed download the id always leaves pendingDownloads. Only ids queued
				// by download are found in downloadTargets; for those, action 7 is sent for the
				// package and the installer is opened.
				BroadcastReceiver receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (action
								.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
							long downloadId = intent.getLongExtra(
									DownloadManager.EXTRA_DOWNLOAD_ID, -1);
							client.removePendingDownload(downloadId);
							if (client.downloadTargets
									.containsKey(downloadId)) {
								String gid = client.downloadTargets
										.get(downloadId);
								if (gid != null) {
									if (client.pushService != null) {
										client.pushService.sendAction(gid, 7);
									}
								}
								client.installDownloadedApk(downloadId);
							}
						}

					}
				};

				if (bundle.containsKey("NotifRidSmallIcon")) {
					configureNotification(0, bundle
							.getInt("NotifRidSmallIcon"), 0, 0, 0);
				}

				if (bundle.containsKey("MinikitChannel")) {
					minikitChannel = bundle.getString("MinikitChannel");
				}

				// The layout variant is applied only when all four resource ids are supplied.
				if (bundle.containsKey("NotifRidLayout")
						&& bundle.containsKey("NotifRidBigIcon")
						&& bundle.containsKey("NotifRidTitle")
						&& bundle.containsKey("NotifRidDesc")) {
					configureNotification(bundle.getInt("NotifRidLayout"), 0,
							bundle.getInt("NotifRidBigIcon"), bundle
									.getInt("NotifRidDesc"), bundle
									.getInt("NotifRidTitle"));
				}

				// Registered on the application context, so it stays registered for the life of
				// the process.
				context
						.registerReceiver(
								receiver,
								new IntentFilter(
										DownloadManager.ACTION_DOWNLOAD_COMPLETE));

				if (bundle.containsKey("OfferwallDataUrlBase")) {
					offerwallDataUrl = bundle.getString("OfferwallDataUrlBase");
				}

				if (bundle.containsKey("BaseDomain")) {
					String baseDomain = bundle.getString("BaseDomain");
					apiBaseUrl = baseDomain + "/gmas/0.4/";
					billingBaseUrl = baseDomain + "/billing/1.0/";
				}

				if (bundle.containsKey("MainActivity")) {
					bundle.getString("MainActivity");
				}

				if (bundle.containsKey("PageUrlBase")) {
					pageBaseUrl = bundle.getString("PageUrlBase");
				}
				pageUrlRaw = pageBaseUrl;
				pageBaseUrl = pageBaseUrl.replace("{mcc}", countryCode == null ? "" : countryCode);
				ErrorLogger.log("Page Url Base : " + pageBaseUrl);

				if (bundle.containsKey("ApiUrlBase")) {
					apiBaseUrl = bundle.getString("ApiUrlBase");
				}

				apiUrlRaw = apiBaseUrl;
				apiBaseUrl = apiBaseUrl.replace("{mcc}", countryCode == null ? "" : countryCode);
				ErrorLogger.log("API Url Base : " + apiBaseUrl);

				if (bundle.containsKey("SdkUrlBase")) {
					sdkBaseUrl = bundle.getString("SdkUrlBase");
				}
				// No raw copy is kept for the SDK base, so a later country code does not change
				// it. The campaign and offer bases are never substituted at all.
				sdkBaseUrl = sdkBaseUrl.replace("{mcc}", countryCode == null ? "" : countryCode);
				ErrorLogger.log("SDK Url Base : " + sdkBaseUrl);

				if (bundle.containsKey("CampaignUrlBase")) {
					campaignBaseUrl = bundle.getString("CampaignUrlBase");
				}
				ErrorLogger.log("Campaign Url Base : " + campaignBaseUrl);

				if (bundle.containsKey("OfferUrlBase")) {
					offerBaseUrl = bundle.getString("OfferUrlBase");
				}
				ErrorLogger.log("Offer Url Base : " + offerBaseUrl);

				if (bundle.containsKey("BillingUrlBase")) {
					billingBaseUrl = bundle.getString("BillingUrlBase");
				}

				billingUrlRaw = billingBaseUrl;
				billingBaseUrl = billingBaseUrl.replace("{mcc}", countryCode == null ? "" : countryCode);
				ErrorLogger.log("Billing Url Base : " + billingBaseUrl);

				if (bundle.containsKey("BillingChargeUrlBase")) {
					billingChargeUrl = bundle.getString("BillingChargeUrlBase");
				}
				billingChargeUrl = billingChargeUrl.replace("{mcc}", countryCode == null ? "" : countryCode);
				ErrorLogger.log("Billing Charge Url Base : " + billingChargeUrl);

				if (bundle.containsKey("LoadingTitle")) {
					loadingTitle = bundle.getString("LoadingTitle");
				}
				ErrorLogger.log("Loading Title : " + loadingTitle);

				if (bundle.containsKey("LoadingMessage")) {
					loadingMessage = bundle.getString("LoadingMessage");
				}
				ErrorLogger.log("Loading Message : " + loadingMessage);

				if (bundle.containsKey("Channel")) {
					channel = bundle.getString("Channel");
				}

				try {
					ApplicationInfo app = context
							.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
					Bundle data = app.metaData;
					if (data != null) {
						data.getString("cytedor_app_id");
						data.getString("cytedor_secret_key");
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

				ErrorLogger.log("App Id : " + appKey);
				ErrorLogger.log("Secret Key : " + (appSecret == null ? null : "******"));

				// Scans every installed package. The store counts as present only when the
				// com.android.vending package's application class starts with com.google.; the
				// package name alone is not enough.
				List<PackageInfo> list = context.getPackageManager()
						.getInstalledPackages(0);
				googlePlayInstalled = false;
				for (int i = 0; i < list.size(); i++) {
					PackageInfo pi = list.get(i);
					if (!googlePlayInstalled && "com.android.vending".equals(pi.packageName)) {
						ErrorLogger.log("com.android.vending -> " + pi.applicationInfo.className);
						if (pi.applicationInfo.className != null
								&& pi.applicationInfo.className.startsWith("com.google.")) {
							googlePlayInstalled = true;
							ErrorLogger.log("Google Play in installed in this device!");
						}
					}
				}

				storage = Database.open(context,
						"com.cytedor.PushServiceDatabase");

				popupsStore = storage.getTable("Popups");
				popupsStore.setAutoSave(true);
				dataStore = storage.getTable("Data");
				dataStore.setAutoSave(true);
				appStatusStore = storage.getTable("AppStatus");
				appStatusStore.setAutoSave(true);
				downloadStore = storage.getTable("ReliableDownloadManager");
				downloadStore.setAutoSave(true);
				webDataStore = storage
						.getTable("WebData");
				webDataStore.setAutoSave(true);

				// Both stores are loaded before the HTTP client that takes them is built and
				// started. The requester below depends on that client.
				memoryStore = new MemoryStore();
				memoryStore.load();

				diskStore = new TradeCallback();
				diskStore.load();

				remoteConfig = new HttpClient("SDK 1.5", memoryStore,
						diskStore);
				remoteConfig.start();

				// Receives the already substituted API base. connectSession later overwrites the
				// requester's apiBaseUrl field directly.
				remoteService = new HttpRequester(remoteConfig, apiBaseUrl, bundle);

				webPackageManager = new PageManager(context, remoteConfig);

				String pelsavioBaseUrl = "http://offers.offerhub.example/pelsavio.new/";
				if (bundle.containsKey("PelsavioOfferwallBaseUrl")) {
					pelsavioBaseUrl = bundle
							.getString("PelsavioOfferwallBaseUrl");
				}

				// Each page is described once and an update check starts at once. handleAction
				// repeats the check each time it opens the page.
				if (pelsavioPackage == null) {
					pelsavioPackage = webPackageManager
							.createPageInfo(
									pelsavioBaseUrl,
									"webTM",
									"/com/cytedor/trade/internal/package.zip",
									"package.zip", "index.html", "tempTM");
					webPackageManager.checkUpdate(pelsavioPackage);
				}

				if (tmkitPackage == null) {
					// tmkit is described with no remote base URL, unlike the other page.
					tmkitPackage = webPackageManager
							.createPageInfo(
									null,
									"tmkit",
									"/com/cytedor/trade/internal/tmkit.zip",
									"tmkit.zip", "index.html",
									"tmkitTMP");
					webPackageManager.checkUpdate(tmkitPackage);
				}

				pushService = new TradeActions();
				if (application != null) {
					// the push channel comes from the options or from the app's string resources
					String pushChannel = null;
					// Order of precedence: the PushChannel option, then the app_channel string
					// resource, then app_domain. app_domain is consulted only when app_channel
					// does not exist, and the channel stays null when neither resource does.
					if (bundle.containsKey("PushChannel")) {
						pushChannel = bundle.getString("PushChannel");
					} else {
						String appPackage = application.getPackageName();
						int channelId = application.getResources().getIdentifier("app_channel", "string", appPackage);
						if (channelId > 0) {
							String value = application.getResources().getString(channelId);
							if (value != null) {
								pushChannel = value;
							}
						} else {
							int domainId = application.getResources().getIdentifier("app_domain", "string", appPackage);
							if (domainId > 0) {
								String value = application.getResources().getString(domainId);
								if (value != null) {
									pushChannel = value;
								}
							}
						}
					}
					pushService.agent = new PushAgent(application, pushChannel);
					pushService.init(application);
				}

				// Keeps its records in the ReliableDownloadManager table and its files in its own
				// directory under the app's storage.
				reliableDownloader = new ReliableDownloadManager(this.context, this.remoteConfig,
						this.downloadStore, FileUtils.getDirectory(this.context,
								"reliable.download.manager"));

				appWatcher = new JsonUtils(this.context,
						this.getPreferenceStore(), new JsonUtils.AppListener() {

							@Override
							public void onAppStarted(String packageName) {
								ErrorLogger.log("App Started : " + packageName);
								if (client.getPreferenceStore().getInt(packageName, -1) != -1) {
									client.runRewardAction(packageName,
											null, null, 3);
								}
							}

							@Override
							public void onAppsChanged(Set<String> started) {
								if (started != null) {
									for (String p : started) {
										client.trackDownloadEvent(p, null, 3);
									}
								}
								if (client.getPushService() != null) {
									client.getPushService().removeListed(started);
								}
							}

						});
				appWatcher.startWatching();

				offerwallActions = new OfferwallActions();
				return true;
			}
			// Reached only by repeated init calls; the setup above is skipped.
			ErrorLogger.warn("TradeService should not been started again!");
			if (context == application) {
				bError = false;
			}
		}
		return !bError;
	}

	@Override
	public final Downloader getReliableDownloader() {
		return reliableDownloader;
	}

	@Override
	public final Database.Table getPopupsStore() {
		return popupsStore;
	}

	@Override
	public final Database.Table getDataStore() {
		return this.dataStore;
	}

	@Override
	public final Database.Table getAppStatusStore() {
		return this.appStatusStore;
	}

	@Override
	public final Database.Table getWebDataStore() {
		return this.webDataStore;
	}

	@Override
	public final NetworkClient getRemoteConfig() {
		return remoteConfig;
	}

	@Override
	public final void addPushHandler(IPushCallback handler) {
		if (pushService != null) {
			// The agent is assigned in init together with pushService, so it is present whenever
			// pushService is.
			PushAgent agent = pushService.agent;
			agent.addHandler(handler);
			ErrorLogger.log("addHandler : " + handler);
		}
	}

	@Override
	public final TradeActions getPushService() {
		return pushService;
	}

	@Override
	public final String getChannel() {
		return channel;
	}

	/**
	 * Starts at most one session request at a time, and none once a session id is known. The reply
	 * stores sid as text, converting non-string values with String.valueOf, passes it to
	 * remoteService and updates the balance from memberSubscriberInfo/gollar. Clearing connecting
	 * first means a null reply still lets a later call retry. The country lookup runs alongside
	 * while countryCode is unknown.
	 */
	private void connectSession() {
		if (this.connecting) {
			ErrorLogger.log("already connecting");
		}
		else if (this.sessionId != null) {
			ErrorLogger.log("already get session");
		}
		else {
			this.connecting = true;
			final TradeClient client = this;
			HttpRequester.Callback _sessionCallback = new HttpRequester.Callback() {

				@Override
				public void onResponse(JSONObject data) {
					client.connecting = false;
					if (data != null) {
						Object _oSessionId = JsonUtils.get(data, "sid");
						client.sessionId = _oSessionId instanceof String ? (String) _oSessionId
								: (_oSessionId != null ? String
										.valueOf(_oSessionId)
										: null);
						ErrorLogger.log("Session:" + client.sessionId);

						client.remoteService.sessionId = client.sessionId;

						Integer _iGollar = JsonUtils.getInt(data, "memberSubscriberInfo/gollar");
						if (_iGollar != null) {
							client.setGollarBalance(_iGollar.intValue());
						}
					}
				}
			};
			this.remoteService.openSession(_sessionCallback);
			if (this.countryCode == null) {
				HttpRequester.Callback _countryCallback = new HttpRequester.Callback() {

					@Override
					public void onResponse(JSONObject data) {
						try {
							// Rebuilds the page, API and billing bases from the raw templates. The
							// SDK and billing charge bases keep the values computed in init. A
							// reply without countryCode makes getString throw, which is logged, so
							// no change happens.
							if (data != null && data.getString("countryCode") != null) {
								client.countryCode = data.getString("countryCode");
								client.pageBaseUrl = client.pageUrlRaw.replace("{mcc}", client.countryCode == null ? "" : client.countryCode);
								client.apiBaseUrl = client.apiUrlRaw.replace("{mcc}", client.countryCode == null ? "" : client.countryCode);
								client.billingBaseUrl = client.billingUrlRaw.replace("{mcc}", client.countryCode == null ? "" : client.countryCode);
								client.remoteService.apiBaseUrl = client.apiBaseUrl;
							}
						} catch (Exception ex) {
							ErrorLogger.logError(ex);
						}
					}
				};
				remoteService.checkCountry(_countryCallback);
			}
		}
	}

	/**
	 * Returns the cached balance at once, or 0 before any value arrives. With refresh set, the new
	 * value comes later through setGollarBalance and defaultCallback, not through this return.
	 * Before init it returns 0 and sends nothing.
	 */
	@Override
	public final int getGollarBalance(boolean refresh) {
		if (this.remoteService == null) {
			ErrorLogger.error("Remote service has not been created!");
			return 0;
		} else {
			if (refresh) {
				connectSession();
				final TradeClient client = this;
				HttpRequester.Callback _callback = new HttpRequester.Callback() {

					@Override
					public void onResponse(JSONObject data) {
						if (data != null) {
							Integer _iGollar = JsonUtils.getInt(data, "gollar");
							if (_iGollar != null) {
								client.setGollarBalance(_iGollar.intValue());
							}
						}
					}
				};
				remoteService.fetchGollar(_callback);
			}
		}
		return gollarBalance >= 0 ? gollarBalance : 0;
	}

	/**
	 * Fires defaultCallback only on a real change, so a repeated fetch of the same balance stays
	 * silent.
	 */
	final void setGollarBalance(int newBalance) {
		if (gollarBalance != newBalance) {
			gollarBalance = newBalance;
			triggerCallback(defaultCallback, true, null, null);
		}
	}

	public final void setDefaultCallback(ICallback callback) {
		defaultCallback = callback;
	}

	/**
	 * Posts to handler so the callback runs on the thread that called init, never on the network
	 * callback's thread. A null callback is ignored.
	 */
	final void triggerCallback(final ICallback callback, final boolean success, final Bundle data, final Throwable exception) {
		if (callback != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					ErrorLogger.log("Trigger Callback : " + success);
					callback.onResult(success, data, exception);
				}
			});

		}
	}

	public final void finishCampaign(boolean success) {
		completeCampaign(success, null, null);
	}

	/**
	 * Delivers to the held callback once and clears it, so a late second reply for the same action
	 * is dropped.
	 */
	public final void completeCampaign(boolean success, Bundle result, Throwable exception) {
		if (campaignCallback != null) {
			triggerCallback(campaignCallback, success, result, exception);
			campaignCallback = null;
		}
	}

	public final void queryPackageInfo(String packageName) {
		buildPackageBundle(packageName);
	}

	/**
	 * Returns id and ver of one package, or null when the lookup fails, for example when the
	 * package is not installed.
	 */
	private Bundle buildPackageBundle(String packageName) {
		Bundle result = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					packageName, 0);
			result = new Bundle();
			result.putString("id", pi.packageName);
			result.putString("ver", pi.versionName);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			result = null;
		}
		return result;
	}

	/**
	 * Builds an array of {id, ver} objects, one per installed package. It returns null if anything
	 * fails instead of a partial list.
	 */
	public final JSONArray listInstalledPackages() {
		JSONArray result = null;
		try {
			List<PackageInfo> list = context.getPackageManager()
					.getInstalledPackages(0);
			result = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				PackageInfo pi = list.get(i);
				JSONObject item = new JSONObject();
				item.put("id", pi.packageName);
				item.put("ver", pi.versionName);
				result.put(item);
			}

		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			result = null;
		}
		return result;
	}

	/**
	 * Uses the current loading text, which campaign-style actions may have replaced from their
	 * params.
	 */
	private void putLoadingExtras(Intent intent) {
		intent.putExtra("LoadingTitle", loadingTitle);
		intent.putExtra("LoadingMessage", loadingMessage);
	}

	/**
	 * Inserts a record with the type, optional data and a millisecond timestamp into the Data
	 * table. Failures are only logged.
	 */
	public final void recordData(String type, JSONObject data) {
		try {
			JSONObject record = new JSONObject();
			record.put("type", type);
			if (data != null) {
				record.put("data", data);
			}
			record.put("at", System.currentTimeMillis());
			ErrorLogger.log("Record Data " + dataStore.insert(null, record) + ":" + record);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * push/enable and push/disable toggle the push agent and return. The offerwall actions get the
	 * next chance. Then the branches below handle data/ records, page-opening actions and network
	 * checks that answer through campaignCallback. An action no branch matches leaves callback
	 * uncalled.
	 */
	public final void handleAction(String action, ICallback callback,
			Bundle params) {
		if (action != null) {
			if (pushService != null) {
				boolean bEnable = false;
				boolean bAccept = true;
				if (action != null) {
					if (action.equals("push/enable")) {
						bEnable = true;
					} else if (action.equals("push/disable")) {
						bEnable = false;
					} else {
						bAccept = false;
					}
				}
				if (bAccept) {
					pushService.agent.setEnabled(bEnable);
					return;
				}
			}
			if (offerwallActions != null) {
				if (offerwallActions.handleAction(action, callback, params)) {
					return;
				}
			}

			// data/<type> stores a record typed custom_<type>; for example, data/click with data
			// {"x":1} stores type custom_click. The callback runs directly on the caller's thread,
			// not through triggerCallback. Null params throw inside the try and report false.
			if (action.startsWith("data/")) {
				try {
					String type = action.substring(5);
					JSONObject record = new JSONObject();
					record.put("type", "custom_" + type);

					String dataJson = params.getString("data");
					if (dataJson != null)
						record.put("data", JsonUtils.parse(dataJson));
					record.put("at", System.currentTimeMillis());
					ErrorLogger.log("Record Custom Data " + dataStore.insert(null, record) + ":" + record);
					if (callback != null) {
						callback.onResult(true, null, null);
					}
				}catch (Exception ex) {
					ErrorLogger.logError(ex);
					if (callback != null) {
						callback.onResult(false, null, ex);
					}
				}
			} else if (action.equals("init_cytedor_app_data")) {
				if (params != null) {
					if (params.containsKey("cytedor_app_id")) {
						params.getString("cytedor_app_id");
					}
					if (params.containsKey("cytedor_secret_key")) {
						params.getString("cytedor_secret_key");
					}
				}
			} else if ("campaign".equals(action)) {
				// A new action supersedes a pending one: the old callback is answered with false
				// before it is replaced.
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;
				connectSession();

				// LoadingTitle and LoadingMessage in params replace the shared loading text for
				// this and later pages and are stripped from a copy, leaving the caller's bundle
				// as it was. Without them, params itself is extended with the device fields below.
				Bundle data = null;
				if (params != null) {
					if (params.containsKey("LoadingTitle")
							|| params.containsKey("LoadingMessage")) {
						data = new Bundle(params);
						String _loadingTitle = params
								.getString("LoadingTitle");
						if (_loadingTitle != null) {
							loadingTitle = _loadingTitle;
							data.remove("LoadingTitle");
						}
						String _loadingMessage = params
								.getString("LoadingMessage");
						if (_loadingMessage != null) {
							loadingMessage = _loadingMessage;
							data.remove("LoadingMessage");
						}
					} else
						data = params;
				} else {
					data = new Bundle();
				}

				String did = null;
				// pushService is assigned in init, so this branch expects init to have run.
				PushAgent agent = pushService.agent;
				if (agent != null)
					did = agent.getDeviceId();
				data.putString("did", (did == null) ? "" : did);
				data.putString("bmac", DeviceInfo.getBluetoothMac());
				data.putString("wmac",
						DeviceInfo
								.getWifiMac(this.context));

				Intent activity = new Intent(context, TradeActivity.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putLoadingExtras(activity);
				String url = this.campaignBaseUrl;
				if (params == null) {
					url += "error";
				} else {
					url += params
							.getString("campaign_id");
					url += "/?" + buildQueryString(data);
				}

				activity.putExtra("Url", url);
				context.startActivity(activity);
			}  else if (action.startsWith("checkcampaign/")) {
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;
				try {
					HttpRequester.Callback _callback = new HttpRequester.Callback() {

						@Override
						public void onResponse(JSONObject data) {
							Bundle result = new Bundle();
							if (data == null) {
								completeCampaign(false, null, null);
							} else {
								try {
									ErrorLogger.log("Check Campaign Result : " + data.toString());
									if (data.has("ret")) {
										result.putInt("result_check_campaign", data.getInt("ret"));
										String campaignId = params.getString("campaign_id");
										if (campaignId != null)
											result.putString("campaign_id", campaignId);
										campaignId = params.getString("campaign_uid");
										if (campaignId != null)
											result.putString("campaign_uid", campaignId);
										campaignId = params.getString("campaign_data");
										if (campaignId != null)
											result.putString("campaign_data", campaignId);
										if (data.has("code")) {
											String trackCode = data.getString("code");
											result.putString("campaign_code", trackCode);
										}
									}
									completeCampaign(true, result, null);
								} catch (JSONException ex) {
									ErrorLogger.logError(ex);
									completeCampaign(false, null, null);
								}
							}
						}
					};
					remoteService.checkCampaign(params, TradeClient.getInstance(), _callback);
				} catch (Exception ex) {
					ErrorLogger.logError(ex);

					completeCampaign(false, null, null);
				}
			}  else if ("ASUS/Storage".equals(action)) {
				// Builds the same device fields as the campaign branch but opens the offer base
				// plus asus/ with the whole query.
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;

				connectSession();

				Bundle data = null;
				if (params != null) {
					if (params.containsKey("LoadingTitle")
							|| params.containsKey("LoadingMessage")) {
						data = new Bundle(params);
						String _loadingTitle = params
								.getString("LoadingTitle");
						if (_loadingTitle != null) {
							loadingTitle = _loadingTitle;
							data.remove("LoadingTitle");
						}
						String _loadingMessage = params
								.getString("LoadingMessage");
						if (_loadingMessage != null) {
							loadingMessage = _loadingMessage;
							data.remove("LoadingMessage");
						}
					} else
						data = params;
				} else {
					data = new Bundle();
				}

				String did = null;
				PushAgent agent = pushService.agent;
				if (agent != null)
					did = agent.getDeviceId();
				data.putString("did", (did == null) ? "" : did);
				data.putString("bmac", DeviceInfo.getBluetoothMac());
				data.putString("wmac",
						DeviceInfo
								.getWifiMac(this.context));

				if (!data.containsKey("Channel")) {
					if (minikitChannel != null) {
						data.putString("Channel", minikitChannel);
					}
				}

				Intent activity = new Intent(context, TradeActivity.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putLoadingExtras(activity);
				String url = offerBaseUrl + "asus/";

				if (params == null) {
					url += "error";
				} else {
					url += "?" + buildQueryString(data);
				}

				activity.putExtra("Url", url);
				context.startActivity(activity);
			}  else if (action.startsWith("get_user_activities")) {
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;

				if (params != null) {
					final String query = buildQueryString(params);
					try {
						HttpRequester.Callback _callback = new HttpRequester.Callback() {

							@Override
							public void onResponse(JSONObject data) {
								Bundle result = new Bundle();
								if (data == null) {
									completeCampaign(false, null, null);
								} else {
									try {
										// The JSONArrayData array is passed on as JSON text under
										// user_activities. A reply without it completes false.
										if (data.has("JSONArrayData")) {
											result.putString("user_activities", data.getJSONArray("JSONArrayData").toString());
											completeCampaign(true, result, null);
										}else {
											completeCampaign(false, null, null);
										}
									} catch (JSONException ex) {
										ErrorLogger.logError(ex);
										completeCampaign(false, null, null);
									}
								}
							}
						};
						remoteService.getUserActivities(query, TradeClient.getInstance(), _callback);
					} catch (Exception ex) {
						ErrorLogger.logError(ex);
						completeCampaign(false, null, null);
					}
				}
			} else if ("pelsavio".equals(action)
					|| "pelsavio/".equals(action)
					|| "pelsavio/acc".equals(action)
					|| "pelsavio/acc/".equals(action)) {
				// All four spellings open the same local page. The acc forms add gmobich=acc, and
				// every form adds from_gid with the host package name.
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;

				connectSession();

				Bundle data = null;
				if (params != null) {
					if (params.containsKey("LoadingTitle")
							|| params.containsKey("LoadingMessage")) {
						data = new Bundle(params);
						String _loadingTitle = params
								.getString("LoadingTitle");
						if (_loadingTitle != null) {
							loadingTitle = _loadingTitle;
							data.remove("LoadingTitle");
						}
						String _loadingMessage = params
								.getString("LoadingMessage");
						if (_loadingMessage != null) {
							loadingMessage = _loadingMessage;
							data.remove("LoadingMessage");
						}
					} else
						data = params;
				} else
					data = new Bundle();

				if (data != null) {
					data.putString("from_gid", this.context.getPackageName());
				}

				if ("pelsavio/acc".equals(action)
						|| "pelsavio/acc/".equals(action)) {
					if (data == null) {
						data = new Bundle();
					}

					data.putString("gmobich", "acc");
				}

				// the title icon is copied into the page's image folder
				if (data.containsKey("titleicon")) {
					String iconPath = data.getString("titleicon");
					try {
						if (iconPath.startsWith("file://")) {
							String path = iconPath.substring(7);
							File srcFile = new File(path);
							final File webImgDir = FileUtils.getDirectory(
									this.context, "webTM/img");
							final File destFile = new File(
									webImgDir.getAbsolutePath() + "/"
											+ srcFile.getName());
							if (destFile.exists()) {
								destFile.delete();
							}
							FileUtils.copyFile(srcFile, destFile);
							data.remove("titleicon");
							data.putString("titleicon", "img/"
									+ destFile.getName());
						} else if (iconPath.startsWith("assets://")) {
							String path = iconPath.substring(9);
							InputStream is = context.getAssets().open(path);
							int pos = path.lastIndexOf("/");
							if (pos != -1)
								path = path.substring(pos + 1);
							final File webImgDir = FileUtils.getDirectory(
									this.context, "webTM/img");
							final File destFile = new File(
									webImgDir.getAbsolutePath() + "/" + path);
							FileUtils.copyStream(is, destFile);
							data.remove("titleicon");
							data.putString("titleicon", "img/"
									+ path);
						} else if (iconPath.startsWith("drawable://")) {
							String path = iconPath.substring(11);
							JSONObject obj = new JSONObject(path);
							String imageName = obj.getString("name");
							int id = obj.getInt("id");

							InputStream is = context.getResources()
									.openRawResource(id);
							final File webImgDir = FileUtils.getDirectory(
									this.context, "webTM/img");
							final File destFile = new File(
									webImgDir.getAbsolutePath() + "/"
											+ imageName);
							FileUtils.copyStream(is, destFile);
							data.remove("titleicon");
							data.putString("titleicon", "img/"
									+ imageName);
						}
					} catch (Exception ex) {
						ErrorLogger.logError(ex);
					}
				}

				if (data.containsKey("titletext")) {
					String text = data.getString("titletext");
					// Spaces become the literal token {space}, for example My Apps becomes
					// My{space}Apps.
					text = text.replace(" ", "{space}");
					data.remove("titletext");
					data.putString("titletext", text);
				}

				if (!data.containsKey("Channel")) {
					if (minikitChannel != null) {
						data.putString("Channel", minikitChannel);
					}
				}

				Intent activity = new Intent(context, TradeActivity.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putLoadingExtras(activity);

				// The local copy is preferred when present. The update check runs only after the
				// activity has started, so this launch uses whatever copy exists now.
				String url = resolveUrl("", data, pelsavioPackage, null);

				activity.putExtra("Url", url);
				context.startActivity(activity);

				if (webPackageManager != null)
					webPackageManager.checkUpdate(pelsavioPackage);
			} else if ("pelsavio/appdetail".equals(action)) {
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;

				connectSession();

				Bundle data = null;
				if (params != null) {
					if (params.containsKey("LoadingTitle")
							|| params.containsKey("LoadingMessage")) {
						data = new Bundle(params);
						String _loadingTitle = params
								.getString("LoadingTitle");
						if (_loadingTitle != null) {
							loadingTitle = _loadingTitle;
							data.remove("LoadingTitle");
						}
						String _loadingMessage = params
								.getString("LoadingMessage");
						if (_loadingMessage != null) {
							loadingMessage = _loadingMessage;
							data.remove("LoadingMessage");
						}
					} else
						data = params;
				} else
					data = new Bundle();

				if (data != null) {
					data.putString("from_gid", this.context.getPackageName());
				}

				// Renames offerwall_app_cid to id, locale to Locale and tag to Tag before the
				// query is built, and marks From=sdk.
				if (data.containsKey("offerwall_app_cid")) {
					String appId = data.getString("offerwall_app_cid");
					data.remove("offerwall_app_cid");
					data.putString("id", appId);
				}
				if (data.containsKey("locale")) {
					String locale = data.getString("locale");
					data.remove("locale");
					data.putString("Locale", locale);
				}

				if (data.containsKey("tag")) {
					String tag = data.getString("tag");
					data.remove("tag");
					data.putString("Tag", tag);
				}

				data.putString("From", "sdk");

				if (!data.containsKey("Channel")) {
					if (minikitChannel != null) {
						data.putString("Channel", minikitChannel);
					}
				}

				Intent activity = new Intent(context, TradeActivity.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putLoadingExtras(activity);

				// The detail subpage is reached through the meta file, which resolveUrl uses only
				// when the page is unpacked locally.
				final String url = resolveUrl("", data, pelsavioPackage, "detail");
				ErrorLogger.log("[minikit] " + url);

				activity.putExtra("Url", url);
				context.startActivity(activity);

				if (webPackageManager != null)
					webPackageManager.checkUpdate(pelsavioPackage);
			} else if ("pelsavio/minikit".equals(action)
					|| "pelsavio/minikit/".equals(action)) {
				if (campaignCallback != null) {
					triggerCallback(campaignCallback, false, null, null);
				}
				campaignCallback = callback;

				connectSession();

				Bundle data = null;
				if (params != null) {
					if (params.containsKey("LoadingTitle")
							|| params.containsKey("LoadingMessage")) {
						data = new Bundle(params);
						String _loadingTitle = params
								.getString("LoadingTitle");
						if (_loadingTitle != null) {
							loadingTitle = _loadingTitle;
							data.remove("LoadingTitle");
						}
						String _loadingMessage = params
								.getString("LoadingMessage");
						if (_loadingMessage != null) {
							loadingMessage = _loadingMessage;
							data.remove("LoadingMessage");
						}
					} else
						data = params;
				} else
					data = new Bundle();

				// Like the campaign branch, this adds device fields, but it opens the tmkit page
				// rather than a remote campaign URL.
				String did = null;
				PushAgent agent = pushService.agent;
				if (agent != null)
					did = agent.getDeviceId();
				data.putString("did", (did == null) ? "" : did);
				data.putString("bmac", DeviceInfo.getBluetoothMac());
				data.putString("wmac",
						DeviceInfo
								.getWifiMac(this.context));

				if (!data.containsKey("Channel")) {
					if (minikitChannel != null) {
						data.putString("Channel", minikitChannel);
					}
				}

				Intent activity = new Intent(context, TradeActivity.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putLoadingExtras(activity);

				String url = resolveUrl("", data, tmkitPackage, null);
				ErrorLogger.log("web url: " + url);

				activity.putExtra("Url", url);
				context.startActivity(activity);

				if (webPackageManager != null)
					webPackageManager.checkUpdate(tmkitPackage);
			}
		}
	}

	final String getOfferwallDataUrl(Bundle params) {
		return params == null ? offerwallDataUrl : offerwallDataUrl + "?" + buildQueryString(params);
	}

	public final boolean isInitialized() {
		return (context != null);
	}

	public final Context getContext() {
		return context;
	}

	public final Activity getCurrentActivity() {
		return currentActivity;
	}

	public final void setCurrentActivity(Activity current) {
		currentActivity = current;
	}

	public final PreferenceStoreType getPreferenceStore() {
		// Built from the current context, so a call before init creates a store with a null
		// context.
		if (preferenceStore == null) {
			preferenceStore = new PreferenceStoreType(
					context, "com.cytedor.TradeServiceStorage");
		}
		return preferenceStore;
	}

	public static TradeClient getInstance() {
		return (TradeClient) TradeService.getInstance();
	}

	public final void runRewardAction(final String gid, String downloadUrl, String text, final int stage) {
		// Stage 1 starts the download and then always records and reports 1. Stage 2 is reported
		// only when the stored stage is exactly 1. Stage 3 requires a stored stage other than 3.
		// Any other stage, or a state that does not match, returns without writing or sending.
		switch (stage) {
		case 1:
			download(gid, downloadUrl, text);
			break;
		case 2: {
			// open status not the same as before
			if (this.getPreferenceStore().contains(gid)) {
				if (this.getPreferenceStore().getInt(gid, -1) == 1) {
					break;
				}
			}
			return;
		}
		case 3: {
			// completed status not the same as before
			if (this.getPreferenceStore().contains(gid)) {
				if (this.getPreferenceStore().getInt(gid, -1) != 3) {
					// For example, with stored stage 1 a call for stage 3 first reports and stores
					// 2 through this recursion, then stores and reports 3.
					if (this.getPreferenceStore().getInt(gid, -1) == 1) {
						runRewardAction(gid, downloadUrl, text, 2);
					}
					break;
				}
			}
			return;
		}
		default: {
			return;
		}
		}

		ErrorLogger.log("runRewardAction : " + gid + " -> " + stage);
		// The stage is stored before the request, so a repeat of the same stage is refused even if
		// the report fails.
		this.getPreferenceStore().put(gid, Integer.valueOf(stage));

		HttpRequester.Callback _callback = new HttpRequester.Callback() {

			@Override
			public void onResponse(JSONObject data) {
				ErrorLogger.log("fetchEarn : " + gid + " -> " + stage);
				// A completed stage refreshes the balance, which reaches defaultCallback when it
				// changed.
				if (stage == 3) {
					getGollarBalance(true);
				}
			}
		};
		remoteService.fetchEarn(gid, stage, _callback);
	}

	/**
	 * Without a URL it opens the store page for gid, pinned to the store's browser activity when
	 * the store was detected; this path needs currentActivity to be set. With a URL it queues a
	 * download saved as <text>.apk in the public Downloads folder and records the id for the
	 * completion receiver.
	 */
	private void download(final String gid, String downloadUrl, String text) {
		try {
			if (downloadUrl == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ gid));
				if (googlePlayInstalled) {
					intent.setComponent(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
				}
				currentActivity.startActivity(intent);
				return;
			}
			String referer = "_@GID:=_"+gid;
			Uri uri = Uri.parse(downloadUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request
					.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS,
							text + ".apk");
			request.setShowRunningNotification(true);

			request.setVisibleInDownloadsUi(true);

			request.setTitle(text);

			long downloadId = downloadManager
					.enqueue(request);
			// For example, gid com.x.y gives the referer _@GID:=_com.x.y, and substring(8) removes
			// the eight-character prefix to return com.x.y.
			if (referer != null && referer.startsWith("_@GID:=_")) {
				String gidRef = referer.substring(8);

				DownloadEntry entry = new DownloadEntry();
				entry.downloadId = downloadId;
				if (pendingDownloads == null) {
					pendingDownloads = new ArrayList<>();
				}
				pendingDownloads.add(entry);

				downloadTargets.put(downloadId, gidRef);
			} else
				downloadTargets.put(downloadId, referer);
		} catch (Exception ex) {
			ErrorLogger.logError(ex);

			// After a failure the store page is opened again without the pinned component.
			if (downloadUrl == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ gid));
				currentActivity.startActivity(intent);
			}
		}
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getUserId() {
		return this.userId;
	}

	public final void copyToClipboard(String text, String toast) {
		if (text != null) {
			// The content ClipboardManager is used above Honeycomb and the older text one
			// otherwise. Null text does nothing, and a toast appears only when its text is given.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
			if (toast != null)
				Toast.makeText(context, toast, Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * Keeps one JSON message per package in the AppTrackMsg preferences and advances its event.
	 * Step 1 stores the referer and reports it, step 2 moves download to install, and step 3 moves
	 * install to launch and forgets the package. A step that does not match the stored event is
	 * ignored, so each transition is reported once, and each one is broadcast with the message's
	 * app field.
	 */
	public final void trackDownloadEvent(String gid, String downloadReferer, int step) {
		if (gid == null)
			return;

		try {
			SharedPreferences mPrefs = this.context.getSharedPreferences("AppTrackMsg",
					Context.MODE_PRIVATE);
			if (step == 1) {
				// download step
				if (downloadReferer != null) {
					JSONObject obj = JsonUtils.parse(downloadReferer);
					mPrefs.edit().putString(gid, downloadReferer).commit();
					if(obj.has("pageReq")){
						String pageReq = obj.getString("pageReq");
						// a page request marked "send" is not reported again
						if(pageReq != null && !pageReq.equals("send")){
							remoteService.sendTrack(downloadReferer);
						}
					}else{
						remoteService.sendTrack(downloadReferer);
					}

					// The referer must contain app. If it is missing, getString throws after the
					// track was already sent, and only the broadcast is skipped.
					String appName = obj.getString("app");
					sendUserActivityBroadcast(appName, "download");
				}
			} else if (step == 2) {
				// install step
				String msg = mPrefs.getString(gid, null);
				if (msg != null) {
					JSONObject obj = JsonUtils.parse(msg);

					String action = obj.getString("event");
					if (action != null && action.equals("download")) {

						obj.put("event", "install");
						msg = obj.toString();

						remoteService.sendTrack(msg);

						mPrefs.edit().putString(gid, msg).commit();

						String appName = obj.getString("app");
						sendUserActivityBroadcast(appName, "install");
					}
				}

			} else if (step == 3) {
				// app open step
				String msg = mPrefs.getString(gid, null);
				if (msg != null) {
					JSONObject obj = JsonUtils.parse(msg);

					String action = obj.getString("event");
					if (action != null && action.equals("install")) {

						obj.put("event", "launch");
						msg = obj.toString();

						remoteService.sendTrack(msg);

						mPrefs.edit().remove(gid).commit();

						String appName = obj.getString("app");
						sendUserActivityBroadcast(appName, "launch");
					}else if(action != null && action.equals("download")){
						// opened without an install event: report the install now and the launch shortly after
						obj.put("event", "install");
						msg = obj.toString();

						remoteService.sendTrack(msg);

						mPrefs.edit().remove(gid).commit();
						String appName = obj.getString("app");
						sendUserActivityBroadcast(appName, "install");

						Runnable launcher = new Runnable() {
							@Override
							public void run() {
								try{
									obj.put("event", "launch");
									remoteService.sendTrack(obj.toString());

									String appName = obj.getString("app");
									sendUserActivityBroadcast(appName, "launch");
								}catch(JSONException ex){
									ErrorLogger.logError(ex);
								}
							}
						};
						// The launch report runs 5000 ms later on handler. The message is already
						// removed, so another step 3 cannot report it again.
						handler.postDelayed(launcher, 5000);
					}
				}
			}
		}catch(Exception ex){
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * Sends an implicit broadcast carrying googleid and action extras. Nothing is sent before init
	 * or when either argument is null.
	 */
	public final void sendUserActivityBroadcast(final String appName, final String action){
		if(appName != null && action != null && this.context != null){
			Intent userAct = new Intent("com.cytedor.user.activities");
			userAct.putExtra("googleid", appName);
			userAct.putExtra("action", action);

			this.context.sendBroadcast(userAct);
		}
	}

}
