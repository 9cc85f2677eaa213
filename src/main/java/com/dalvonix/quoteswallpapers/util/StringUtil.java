/*
 * String helpers: null-or-empty tests, two URL rewrites, and a step that appends query parameters
 * built from DalvonixApp's static app, version and device fields plus the current locale language.
 */
package com.dalvonix.quoteswallpapers.util;

import com.dalvonix.quoteswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String str) {

		return str == null ? false : !str.equals("");
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	/**
	 * Swaps the second-to-last path segment for size. For example, "a/b/c/p.jpg" with size "s"
	 * becomes "a/b/s/p.jpg". The url needs at least one '/', or the first substring gets an end
	 * index of -1.
	 */
	public static String reDoUrl(String url, String size) {
		String pre = url.substring(0, url.lastIndexOf("/"));
		pre = pre.substring(0, pre.lastIndexOf("/") + 1);
		String pic = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(pre);
		sb.append(size).append(pic);
		return sb.toString();
	}

	/** 把地址转成文件路径 */
	public static String url2Path(String url) {
		// Strips every ':' and '/', so "a:b/c.jpg" becomes "abc.jpg".
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		// 替换空格
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();// 当前的语言
		String param = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME, DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID, 0);
		// The parameters are joined with '?' when the url has no query yet, and with '&' when it
		// already has one.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + param;
		} else {
			url = url + "&" + param;
		}
		return url;
	}
}
