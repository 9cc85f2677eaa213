/*
 * Static string helpers: emptiness checks, swapping a size segment in some URLs, flattening a URL
 * into a path-safe string, and appending a fixed query parameter.
 */
package com.dalvonix.sportshzwallpapers.util;

import com.dalvonix.sportshzwallpapers.DalvonixApp;

public class StringUtil {

	public static boolean isNotNull(String str) {
		return str == null ? false : !str.equals("");
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	public static String reDoUrl(String url, String newSize) {
		String realUrl = "";
		// Only URLs containing ggpht are rewritten: the second-to-last path segment is replaced,
		// so .../s400/p.jpg with s800 becomes .../s800/p.jpg.
		if (!url.contains("ggpht")) {
			realUrl = url;
		} else {
			String startStr = url.substring(0, url.lastIndexOf("/"));
			startStr = startStr.substring(0, startStr.lastIndexOf("/") + 1);
			String endStr = url.substring(url.lastIndexOf("/"), url.length());
			StringBuffer sb = new StringBuffer(startStr);
			sb.append(newSize).append(endStr);
			realUrl = sb.toString();
		}
		return realUrl;
	}

	public static String url2Path(String url) {
		// Drops every colon and slash, e.g. a:b/c.jpg becomes abc.jpg.
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		int res_index = url.indexOf("?");
		// Uses ? when the URL has no query yet, otherwise & to extend it.
		if (-1 == res_index) {
			url = url + "?" + DalvonixApp.WE_NEED;
		} else {
			url = url + "&" + DalvonixApp.WE_NEED;
		}
		return url;
	}
}
