/*
 * Helpers for empty-string checks and for rewriting URLs. They can swap the path segment before
 * the file name, flatten a URL into a file name, or append the app's query parameters.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

import com.dalvonix.cristianoronaldowallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * is not null string value
	 */

	public static boolean isNotNull(String value) {
		// Only null and "" count as empty; a string of spaces counts as not null.
		if (value == null)
			return false;
		else
			return !value.equals("");
	}

	/**
	 * is nullstring value
	 */
	public static boolean isNull(String value) {
		return !isNotNull(value);
	}

	/**
	 * 将url中文件名前的尺寸段替换为newSize
	 */
	public static String reDoUrl(String url, String newSize) {
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0, start.lastIndexOf("/") + 1);

		String end = url.substring(url.lastIndexOf("/"), url.length());

		StringBuffer sb = new StringBuffer(start);

		sb.append(newSize).append(end);

		return sb.toString();
	}

	/**
	 * 去掉url中的:和/，转换为本地文件名
	 */
	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {

		// replace swaps every space in one pass, but a URL whose only space is at index 0 never
		// enters the loop and keeps that space.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		// formate url
		String lanuage = Locale.getDefault().getLanguage();

		// adfree is always 0 here.
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME, DalvonixApp.VERSION, lanuage, DalvonixApp.DEVICEID, 0);

		// Uses "?" when the URL has no query yet and "&" when it has one.
		int res_index = url.indexOf("?");

		if (-1 == res_index) {
			url += "?" + params;
		} else {

			url += "&" + params;
		}

		return url;
	}
}
