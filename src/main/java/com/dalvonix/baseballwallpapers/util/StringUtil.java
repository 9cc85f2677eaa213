/*
 * Helpers that test strings for null or empty and reshape wallpaper request URLs, including
 * appending the app name, version, language and device id as query parameters.
 */
package com.dalvonix.baseballwallpapers.util;

import com.dalvonix.baseballwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str) {
		if (str == null)
			return false;
		else
			return !str.equals("");
	}

	public static boolean isNull(String str) {
		return (!isNotNull(str));
	}

	public static String reDoUrl(String src, String type) {
		String preUrl = src.substring(0, src.lastIndexOf("/"));
		preUrl = preUrl.substring(0, preUrl.lastIndexOf("/") + 1);
		String nextUrl = src.substring(src.lastIndexOf("/"), src.length());
		StringBuffer url = new StringBuffer(preUrl);
		url.append(type).append(nextUrl);
		return url.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		String lang = Locale.getDefault().getLanguage();

		StringBuffer params = new StringBuffer();
		params.append("app=4P_%sA");
		params.append("&v=%s");
		params.append("&lang=%s");
		params.append("&deviceid=%s");
		params.append("&adfree=%d");
		params.append("&phonetype=android");
		
		int adfree=0;

		String par = String.format(params.toString(), DalvonixApp.APPNAME, DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID,adfree);
		int res_index = url.indexOf("?");
		// The parameters are joined with ? when the URL has no query yet, and with & otherwise.
		if (-1 == res_index) {
			url += "?" + par;
		} else {
			url += "&" + par;
		}
		return url;
	}
}
