/*
 * Turns a locale string into a backend language code: an exact entry in the table wins, then the
 * text before the first underscore, then en_US, which null input also gets.
 */
package com.pelsavio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an Android locale string (e.g. "zh_TW") to the backend's language code.
 */
public class LangMapping {
	private static final String DEFAULT_LANG = "en_US";
	private static final Map<String, String> LANGS = new HashMap<String, String>();

	static {
		// a full locale first, then its language alone
		LANGS.put("zh_TW", "zh_TW");
		LANGS.put("zh_HK", "zh_TW");
		LANGS.put("zh_CN", "zh_CN");
		LANGS.put("zh", "zh_CN");
		LANGS.put("ja", "ja_JP");
		LANGS.put("ko", "ko_KR");
		LANGS.put("en", "en_US");
	}

	public static String getMapLang(String locale) {
		if (locale == null) {
			return DEFAULT_LANG;
		}
		String lang = LANGS.get(locale);
		if (lang == null) {
			// For example "zh_SG" has no entry, so its prefix "zh" gives "zh_CN", while "fr_FR"
			// ends at en_US.
			lang = LANGS.get(locale.split("_")[0]);
		}
		return lang == null ? DEFAULT_LANG : lang;
	}
}
