package com.dalvonix.gamehzwallpapers.util;

import com.dalvonix.gamehzwallpapers.DalvonixApp;

public class StringUtil {
	/**
	 * 是否是非空字符
	 * */
	public static boolean isNotNull(String tmp) {
		// Only null and "" count as empty; a string of spaces passes.
		if (tmp == null) {
			return false;
		} else {
			return !tmp.equals("");
		}
	}

	/**
	 * 是否是空字符
	 * */
	public static boolean isNull(String tmp) {
		return !isNotNull(tmp);
	}
	/**
	 * Replaces the size path segment (the one before the file name) of a ggpht url.
	 */
	public static String reDoUrl(String url, String newSize) {

		String reValue = url;
		// For example "ggpht/a/s400/p.jpg" with "s800" gives "ggpht/a/s800/p.jpg". Urls without
		// "ggpht" come back unchanged.
		if (url.contains("ggpht")) {
			String tmp = url.substring(0, url.lastIndexOf("/"));
			String head = tmp.substring(0, tmp.lastIndexOf("/") + 1);
			String last = url.substring(url.lastIndexOf("/"), url.length());
			StringBuffer resource = new StringBuffer(head);
			resource.append(newSize).append(last);
			reValue = resource.toString();
		}

		return reValue;
	}

	public static String url2Path(String realUrl) {
		// Flattens a url into one name, e.g. "c:/a/b.jpg" becomes "cab.jpg".
		return realUrl.replaceAll(":", "").replaceAll("/", "");
	}
	/**
	 * Encodes spaces and appends the common request parameters.
	 */
	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		// The common parameters are appended on every call, so a url passed through twice carries
		// them twice.
		int res_index = url.indexOf("?");
		// http ... com without param ?
		if (-1 == res_index) {
			url += "?" + DalvonixApp.WE_NEED;
		} else {
			url += "&" + DalvonixApp.WE_NEED;
		}
		return url;
	}
}
