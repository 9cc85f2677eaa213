/*
 * Offers string helpers: null-or-empty checks, replacing the path segment before a URL's last
 * segment, flattening a URL into a file name, and appending the app's query parameters.
 */
package com.dalvonix.basketballwallpapers.util;

import com.dalvonix.basketballwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String s) {
		if (s == null)
			return false;
		else if (s.equals(""))
			return false;
		else
			return true;

	}

	public static boolean isNull(String s) {
		return !isNotNull(s);
	}

	/**
	 * Replaces the segment before the last one with newSize: a/b/320/x.jpg with 480 gives
	 * a/b/480/x.jpg. A source with no slash at all throws StringIndexOutOfBoundsException.
	 */
	public static String reDoUrl(String source, String newSize) {
		String url = source.substring(0, source.lastIndexOf("/"));
		url = url.substring(0, url.lastIndexOf("/") + 1);
		String url1 = source.substring(source.lastIndexOf("/"), source.length());
		StringBuffer sb = new StringBuffer(url);
		sb.append(newSize).append(url1);
		return sb.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String tag) {
		while (tag.indexOf(" ") > 0) {
			tag = tag.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		String urlBuffer = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
				DalvonixApp.DEVICEID, 0);
		// Joins the parameters with ? when the URL has no query yet, otherwise with &.
		int res_index = tag.indexOf("?");
		if (-1 == res_index) {
			tag += "?" + urlBuffer;
		} else {
			tag += "&" + urlBuffer;
		}
		return tag;
	}
}
