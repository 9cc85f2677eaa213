/*
 * String helpers for null-or-empty checks and for reshaping image URLs: swapping a size path
 * segment, flattening a URL into a file name, and appending the app's query parameters.
 */
package com.dalvonix.carwallpapers.util;

import com.dalvonix.carwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * 判断一个字符串是否非空
	 */
	static public boolean isNotNull(String s) {
		if (s == null) {
			return false;
		} else {
			return !s.equals("");
		}
	}

	/**
	 * 判断一个字符串是否为空
	 */
	static public boolean isNull(String s) {
		return !isNotNull(s);
	}

	/**
	 * Replaces the second-to-last path segment, e.g. "h/a/320x480/x.jpg" with "480x720" gives
	 * "h/a/480x720/x.jpg"; the URL needs at least two slashes.
	 */
	public static String reDoUrl(String url, String newSize) {
		String s1 = url.substring(0, url.lastIndexOf("/"));
		s1 = s1.substring(0, s1.lastIndexOf("/") + 1);
		String s2 = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer s = new StringBuffer(s1);
		s.append(newSize).append(s2);
		return s.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	public static String formateUrl(String url){
		// replace swaps every space in one pass, so the loop runs at most once; a string whose
		// only space is at index 0 stays unchanged.
		while(url.indexOf(" ")>0){
			url=url.replace(" ","%20");
		}
		String lang=Locale.getDefault().getLanguage();
		String s = String.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME, DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID, 0);
		final int res_index = url.indexOf("?");
		// If the URL already has a query, the parameters are joined with & instead of ?.
		url = (-1 == res_index) ? (url + "?" + s) : (url + "&" + s);
		
		return url;
	}
}
