package com.pelsavio.util;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cytedor.trade.TradeService;

import java.util.Locale;

public class CytedorHelper {
	private static boolean serviceStarted = false;

	public static boolean isServiceStarted() {
		return serviceStarted;
	}

	/**
	 * Starts the SDK. It reads its settings from its own ini file, so no keys are passed.
	 */
	public static void InitService(Application application) {
		serviceStarted = TradeService.start(application, null, null, new Bundle());
	}

	/**
	 * The default locale as language_COUNTRY, e.g. zh_TW.
	 */
	public static String genLocaleKey() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	/**
	 * The SIM's country, or the country of the current locale when there is no SIM, upper case.
	 */
	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (TextUtils.isEmpty(country)) {
			country = context.getResources().getConfiguration().locale.getCountry();
		}
		return country.toUpperCase(Locale.US);
	}
}
