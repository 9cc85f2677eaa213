/*
 * String helpers for null-or-empty checks, swapping a URL's size segment, turning a URL into a
 * file name and appending the app's fixed query parameters.
 */
package com.dalvonix.asiancelebritywallpapers.util;

import com.dalvonix.asiancelebritywallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String value) {
		if (value == null)
			return false;
		if (value.equals(""))
			return false;
		return true;
	}

	public static boolean isNull(String value) {
		return !isNotNull(value);
	}


	/**
	 * Replaces the second-to-last path segment. For "a/b/300/x.jpg" and "600", preUrl becomes
	 * "a/b/" and afterUrl "/x.jpg", giving "a/b/600/x.jpg". The url needs at least two slashes, or
	 * substring is given -1.
	 */
	public static String reDoUrl(String url, String newSize) {
		String preUrl = url.substring(0, url.lastIndexOf("/"));
		preUrl = preUrl.substring(0, preUrl.lastIndexOf("/") + 1);

		String afterUrl = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer();
		sb.append(preUrl);
		sb.append(newSize);
		sb.append(afterUrl);
		return sb.toString();
	}

	public static String url2Path(String url) {
		// Drops every colon and slash, so "a:/b/c.jpg" becomes "abc.jpg".
		String tempurl = url.replaceAll(":", "").replaceAll("/", "");

		return tempurl;
	}



	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		
		String paramStr = Locale.getDefault().getLanguage();
		int adfree = 0;
		paramStr = String
				.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, paramStr,
						DalvonixApp.DEVICEID, adfree);
		
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url += "?" + paramStr;
		} else {
			url += "&" + paramStr;
		}
		return url;
	}
}
