/*
 * Starts the real application under Robolectric with a new SDK for every test. Before the parent's
 * onCreate runs, it writes an ini file into the files directory holding every OfferwallNetwork
 * option plus extraIniLines. It then clears two static fields so the parent builds the SDK again.
 * await() pumps the main looper between checks.
 */
package com.cytedor.trade.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.TradeService;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.util.CytedorHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The real application, started the way a device with go2.<package>.ini would start it: the file
 * points the SDK at the offerwall network stand-in. Each test gets a new SDK.
 */
public class SdkTestApp extends TmmsSuiteConsumerApplication {
	/**
	 * Written as is after the generated options, so it must hold whole key=value lines. It is
	 * static so that a test can set it before Robolectric creates the application.
	 */
	static String extraIniLines = "";

	@Override
	public void onCreate() {
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			FileWriter ini = new FileWriter(new File(getFilesDir(), "go2." + getPackageName() + ".ini"));
			for (Map.Entry<String, String> option : OfferwallNetwork.shared().options().entrySet()) {
				ini.write(option.getKey() + "=" + option.getValue() + "\n");
			}
			ini.write(extraIniLines);
			ini.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Both statics survive from test to test in one class loader. AppFlowTest shows that a
		// second onCreate leaves instance null while serviceStarted is true, so both must be reset
		// here for super.onCreate() to start a new SDK.
		ReflectionHelpers.setStaticField(TradeService.class, "instance", null);
		ReflectionHelpers.setStaticField(CytedorHelper.class, "serviceStarted", false);
		super.onCreate();
	}

	static TradeClient client() {
		return TradeClient.getInstance();
	}

	/** Runs the main looper until the condition holds (5 s at most); answers the condition. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		// 250 rounds of 20 ms give the 5 s limit. The condition is checked before each idle, so a
		// condition that already holds returns without pumping.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.call();
	}
}
