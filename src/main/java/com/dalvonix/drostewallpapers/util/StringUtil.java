/*
 * Small string helpers: null-or-empty tests, rewriting and flattening image URLs, and appending
 * fixed query parameters that identify the app, version, language and device.
 */
package com.dalvonix.drostewallpapers.util;

import com.dalvonix.drostewallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * 判断字符是否不为空
	 * 
	 * @param str
	 * @return 空返回false；不空返回true
	 */
	public static boolean isNotNull(String str) {
		boolean flag = true;
		if (str == null || str.equals("")) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 判断字符是否为空
	 * 
	 * @param str
	 * @return 空返回true；不空返回false
	 */
	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	/**
	 * Replaces the second-to-last path segment of the url (the size part) with scaleImage.
	 */
	public static String reDoUrl(String url, String scaleImage) {
		// Example: a/b/240x320/p.jpg with 480x800 gives preUrl a/b/, aftUrl /p.jpg and the result
		// a/b/480x800/p.jpg. A URL with no slash makes this first substring throw.
		String preUrl = url.substring(0, url.lastIndexOf("/"));
		preUrl = preUrl.substring(0, preUrl.lastIndexOf("/") + 1);
		String aftUrl = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(preUrl);
		sb.append(scaleImage).append(aftUrl);
		return sb.toString();
	}

	public static String url2Path(String url) {
		// Drops every colon and slash to form a flat name, e.g. h:/a/b.jpg becomes hab.jpg.
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		String lang = Locale.getDefault().getLanguage();
		String formateParams = "app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android";
		String params = String.format(formateParams, DalvonixApp.APPNAME,
				DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID,
				0);
		// Joins with & when the URL already has a query string, otherwise starts one with ?;
		// adfree is always sent as 0.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}
		return url;
	}

}
