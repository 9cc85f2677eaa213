/*
 * Holds static string helpers: null-or-empty checks, rewriting and flattening of picture URLs, and
 * adding the app's fixed query parameters to a request URL.
 */
package com.dalvonix.catwallpapers.util;

import com.dalvonix.catwallpapers.DalvonixApp;

import java.util.Locale;

/**
 * 字符串判断筛选类
 * 
 * 
 */
public class StringUtil {
	public static boolean isNotNull(String str) {
		// True only for a non-null, non-empty string; a string of spaces counts as not null.
		return str == null ? false : !str.equals("") ? true : false;
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	public static String reDoUrl(String url, String type) {
		String tempStr = url.substring(0, url.lastIndexOf("/"));
		tempStr = tempStr.substring(0, tempStr.lastIndexOf("/") + 1);
		tempStr += type + url.substring(url.lastIndexOf("/"), url.length());
		return tempStr;
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		// The loop runs only when a space appears after index 0. Once it runs, a single replace
		// converts every space.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		StringBuffer sb = new StringBuffer("app=");
		String local = Locale.getDefault().getLanguage();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A");
		sb.append("&v=").append(DalvonixApp.VERSION);
		sb.append("&lang=").append(local);
		sb.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sb.append("&adfree=").append(0);
		sb.append("&phonetype=").append("android");
		String res_url = url;
		String pra_url = sb.toString();
		int res_index = res_url.indexOf("?");
		// Adds the parameters with "?" when the URL has no query yet, otherwise appends them after
		// "&".
		if (-1 == res_index) {
			res_url += "?";
			res_url += pra_url;
		} else {
			res_url += "&";
			res_url += pra_url;
		}
		return res_url;
	}
}
