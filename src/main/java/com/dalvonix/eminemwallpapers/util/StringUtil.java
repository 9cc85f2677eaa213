/*
 * String helpers for emptiness checks and for reshaping wallpaper URLs: swapping a size segment,
 * turning a URL into a flat file name, and appending the app's query parameters.
 */
package com.dalvonix.eminemwallpapers.util;

import com.dalvonix.eminemwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str) {
		if (str == null) {
			return false;
		} else {
			return !str.equals("");
		}
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	public static String reDoUrl(String oldUrl, String width) {
		String res = "";
		String end_str = oldUrl.substring(0, oldUrl.lastIndexOf("/"));
		end_str = end_str.substring(0, end_str.lastIndexOf("/") + 1);
		String start_str = oldUrl.substring(oldUrl.lastIndexOf("/"),
				oldUrl.length());
		StringBuffer sb = new StringBuffer(end_str);
		sb.append(width).append(start_str);
		res = sb.toString();
		return res;
	}

	public static String url2Path(String url) {
		String res = "";
		res = url.replaceAll(":", "").replaceAll("/", "");
		return res;
	}

	public static String formateUrl(String url) {
		// replace swaps all spaces in one pass; a URL whose only space is its first character
		// never enters the loop.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String locale = Locale.getDefault().getLanguage();
		String lang_str = String.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",DalvonixApp.APPNAME,DalvonixApp.VERSION,
				locale,DalvonixApp.DEVICEID,Integer.valueOf(0));
		// Appends with ? when the URL has no query yet, otherwise with &.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url += "?" + lang_str;
		} else {
			url += "&" + lang_str;
		}

		return url;
	}
}
