/*
 * Small string helpers for null-or-empty checks and for rewriting picture links.
 */
package com.dalvonix.meganfoxwallpapers.util;

import com.dalvonix.meganfoxwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str) {
		if (str == null)
			return false;
		return !str.equals("");
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	/**
	 * 根据url和newSize 拼装一个新的link
	 * 
	 * @param url
	 * @param newSize
	 * @return
	 */
	public static String reDoUrl(String url, String newSize) {
		String newurl = "";
		// Replaces the second-to-last path segment: for "a/b/c.jpg" and "x", pre becomes "a/" and
		// suf "/c.jpg", which gives "a/x/c.jpg".
		String pre = url.substring(0, url.lastIndexOf("/"));
		pre = pre.substring(0, pre.lastIndexOf("/") + 1);
		String suf = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(pre);
		sb.append(newSize).append(suf);

		newurl = sb.toString();

		return newurl;
	}

	public static String url2Path(String url) {
		String path = null;
		// Removes every colon and slash, so "a:/b/c" becomes "abc".
		path = url.replaceAll(":", "").replaceAll("/", "");
		return path;
	}

	public static String formateUrl(String url) {
		// 将连接里的空格替换为%20
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage(); 
		String auth = String
				.format(
						"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
						DalvonixApp.DEVICEID, 0);
		// The parameter block is joined with ? when the url has no query yet and with & otherwise.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + auth;
		} else {
			url = url + "&" + auth;
		}
		return url;

	}
}
