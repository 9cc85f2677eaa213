/*
 * Static string helpers: null-or-empty checks, URL path rewriting, and appending app query
 * parameters to a request URL.
 */
package com.dalvonix.hellokittywallpapers.util;

import com.dalvonix.hellokittywallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String str) {
		if (str == null) {
			return false;
		} else if (str.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isNull(String str) {
		if (str == null) {
			return true;
		} else if (str.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * trans url to small url ex: http://img.example/400/1/6970.jpg ==>
	 * http://img.example/40/1/6970.jpg
	 * 
	 * @param url
	 * @return
	 */
	public static String reDoUrl(String url, String newSize) {
		// Replaces the next-to-last path segment: for .../400/1/6970.jpg with newSize 40 the
		// result is .../400/40/6970.jpg. A url with no slash throws
		// StringIndexOutOfBoundsException.
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0, start.lastIndexOf("/") + 1);
		String end = url.substring(url.lastIndexOf("/"), url.length());

		StringBuffer sb = new StringBuffer(start);
		sb.append(newSize).append(end);
		return sb.toString();
	}

	public static String url2Path(String url) {
		// Drops every colon and slash, so x:/y/z.jpg becomes xyz.jpg.
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		String locale = Locale.getDefault().getLanguage();
		String params = String
				.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, locale,
						DalvonixApp.DEVICEID, 0);

		// Picks ? or & by whether the url already has a query, so the parameters extend it rather
		// than starting a second query.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}

		return url;
	}
}
