/*
 * Provides static string helpers: null-or-empty checks, rewriting a URL's size segment, flattening
 * a URL into a file name, and appending the app's standard query parameters to a request URL.
 */
package com.dalvonix.harrypotterwallpapers.util;

import com.dalvonix.harrypotterwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(final String str) {
		if (str == null) {
			return false;
		}
		if (str.equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isNull(final String str) {
		return !isNotNull(str);
	}

	/**
	 * Replaces the second-to-last path segment: "a/b/c/x.jpg" with "320" gives p1 "a/b/", p2
	 * "/x.jpg" and so "a/b/320/x.jpg". The url must contain at least one slash, otherwise
	 * substring throws.
	 */
	public static String reDoUrl(String url, String size) {

		String p1 = url.substring(0, url.lastIndexOf("/"));
		p1 = p1.substring(0, p1.lastIndexOf("/") + 1);
		String p2 = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(p1);
		sb.append(size).append(p2);
		return sb.toString();

	}

	public static String url2Path(String url) {
		url = url.replaceAll(":", "");
		url = url.replaceAll("/", "");
		return url;
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		// adfree is sent as the fixed value 0, alongside app name, version, language and device
		// id.
		String p = String
				.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
						DalvonixApp.DEVICEID, 0);
		// Joins with "?" when the URL has no query yet and with "&" otherwise, so "x?a=1" becomes
		// "x?a=1&app=...".
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url += "?" + p;
		} else {
			url += "&" + p;
		}
		return url;
	}

}
