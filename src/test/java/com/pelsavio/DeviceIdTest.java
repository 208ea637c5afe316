/*
 * Checks how LandingPage derives the id it reports as IMEI and the guid hashed from it. Before
 * each call, the test sets the telephony device id and phone type, the Wi-Fi MAC and the Android
 * id through Robolectric shadows. The activity is only built, not set up, so its start-up work
 * does not run.
 */
package com.pelsavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.consumer.login.ui.LandingPage;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LandingPage page = Robolectric.buildActivity(LandingPage.class).get();

	/**
	 * All four sources are set on every call, so no value from an earlier call carries over.
	 */
	private String imei(String deviceId, int phoneType, String mac, String androidId) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(deviceId);
		shadowOf(tm).setPhoneType(phoneType);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return page.getIMEI(app);
	}

	@Test
	public void imeiComesFromDeviceIdAndroidIdOrMac() throws Exception {
		int gsm = TelephonyManager.PHONE_TYPE_GSM;
		String mac = "0a:1b:2c:3d:4e:5f";
		assertEquals("356938035643809", imei("356938035643809", gsm, mac, "1234"));
		// a GSM test IMEI gives way to the Android id; on CDMA it stays
		assertEquals("000000000001234", imei("001010123456789", gsm, mac, "1234"));
		assertEquals("001010123456789", imei("001010123456789", TelephonyManager.PHONE_TYPE_CDMA, mac, "1234"));
		// no device id: the MAC's parts reversed plus 000, then the Android id
		assertEquals("5f4e3d2c1b0a000", imei(" ", gsm, mac, "1234"));
		// Dots work as separators too: 00.11.22.33.44.55 reversed gives 554433221100, then 000 is
		// added.
		assertEquals("554433221100000", imei(null, gsm, "00.11.22.33.44.55", "1234"));
		// With no device id or MAC, the Android id 1234 is left-padded with zeros to 15 digits.
		// With nothing at all, the result is null.
		assertEquals("000000000001234", imei(null, gsm, null, "1234"));
		assertNull(imei(null, gsm, null, null));

		imei(null, gsm, mac, null);
		// The guid is the MD5 of the id as 32 lowercase hex digits. %032x keeps a leading zero
		// byte in place. Here the id comes from the MAC because the Android id is null.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("5f4e3d2c1b0a000".getBytes());
		assertEquals(String.format("%032x", new BigInteger(1, md5)), page.guidGenerate(app));
	}

	@Test
	public void deviceIdIsPaddedCutAndCleaned() {
		// Characters that are not hex digits become 0, short ids are left-padded with zeros to 15,
		// and long ones keep their first 15. a1Zg becomes a100, then eleven zeros in front.
		// G123456789abcdzq loses its final q, then G and z turn to 0. An empty id gives null.
		assertEquals("00000000000a100", page.checkDeviceID("a1Zg"));
		assertEquals("0123456789abcd0", page.checkDeviceID("G123456789abcdzq"));
		assertNull(page.checkDeviceID(""));
	}
}
