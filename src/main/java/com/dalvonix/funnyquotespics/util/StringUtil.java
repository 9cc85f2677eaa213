/*
 * Small static string helpers used when building request URLs and cache names. formateUrl appends
 * a query of app identity fields taken from DalvonixApp, choosing "?" or "&" depending on whether
 * a query already exists.
 */
package com.dalvonix.funnyquotespics.util;

import com.dalvonix.funnyquotespics.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String str) {
		if (null == str)
			return false;
		return !str.equals("");
	}

	/**
	 * True for null and for the empty string; a string of spaces counts as not null.
	 */
	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	public static String reDoUrl(String url, String size) {
		String res = url.substring(0, url.lastIndexOf("/"));
		res = res.substring(0, res.lastIndexOf("/") + 1);
		String path = url.substring(url.lastIndexOf("/"), url.length());

		StringBuffer sb = new StringBuffer(res);
		sb.append(size).append(path);
		return sb.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	/**
	 * Rebuild url string
	 */
	public static String formateUrl(String url) {
		// replace changes every space in a single pass; the loop condition skips a string whose
		// only space is at index 0.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");// take replace space %20 to instead of
		}
		String lang = Locale.getDefault().getLanguage();
		String p = String
				.format(
						"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
						DalvonixApp.DEVICEID, 0);
		// insure we make a right url
			int res_index = url.indexOf("?");
			// With no "?" the parameters start a query; otherwise they are joined onto the
			// existing one with "&".
			if (-1 == res_index) {
				url += "?" + p;
			} else {
				url += "&" + p;
			}
		return url;
	}

}
