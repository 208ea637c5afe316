/*
 * Runs one start of the application against both local HTTP servers and prints the results instead
 * of asserting them. The static block points TMClient at DeviceBackend, and SdkTestApp writes the
 * SDK's ini. The test then opens LandingPage and pumps the main looper until activation is
 * recorded or 5 s pass. Finally it prints the started activity, the SDK's records, every request
 * DeviceBackend got with its answer, and the app's preference files.
 */
package com.pelsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.common.util.data.ActionRecord;
import com.cytedor.stubs.OfferwallNetwork;
import com.cytedor.trade.client.SdkTestApp;
import com.cytedor.trade.client.TradeClient;
import com.pelsavio.stubs.DeviceBackend;
import com.pelsavio.tmmssuite.consumer.login.ui.LandingPage;
import com.pelsavio.util.PreferUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: the stand-ins on 127.0.0.1, TMClient and the SDK's ini pointed at
 * them, the app started and LandingPage opened as a launcher would; it prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class AppStart {
	static {
		try {
			// This is done in a static block because TMClient reads the property when it loads.
			// The call to shared() also starts the server.
			System.setProperty("tmclient.url", DeviceBackend.shared().url());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Offerwall network stand-in: " + OfferwallNetwork.shared().url());
		System.out.println("Device backend stand-in: " + DeviceBackend.shared().url());
		LandingPage page = Robolectric.buildActivity(LandingPage.class).setup().get();
		// The loop ends once awsActivateFlag exists at all, whether true or false, or after 250
		// rounds of 20 ms. It never fails on timeout, so the printout shows whatever state was
		// reached.
		for (int i = 0; i < 250 && !app.getSharedPreferences("aws_sp", 0).contains("awsActivateFlag"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("Started activity: " + started.getAction() + " " + started.getData());
		System.out.println("LandingPage finishing: " + page.isFinishing());
		for (ActionRecord record : TradeClient.getInstance().getDataStore().query(null, false, 0)) {
			System.out.println("Record kept by the SDK: " + record.getData());
		}
		for (DeviceBackend.Request request : DeviceBackend.shared().requests()) {
			System.out.println("Backend received: " + request.method + " " + request.path + " " + request.fields);
			System.out.println("Backend answered: " + request.answer);
		}
		// These three preference files hold LandingPage's activation flag, the AWS activation flag
		// and the referral values that the other tests assert.
		System.out.println("share_preference: " + app.getSharedPreferences("share_preference", 0).getAll());
		System.out.println("aws_sp: " + app.getSharedPreferences("aws_sp", 0).getAll());
		System.out.println("ReferralParamsFile: " + app.getSharedPreferences("ReferralParamsFile", 0).getAll());
		System.out.println("DEVICE_ACTIVATED_VERSION: " + PreferUtil.getSharedValue(PreferUtil.SharedKeys.DEVICE_ACTIVATED_VERSION));
	}
}
