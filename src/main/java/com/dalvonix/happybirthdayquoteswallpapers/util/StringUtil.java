/*
 * Small string helpers for emptiness checks, rewriting and flattening URLs, and appending the
 * app's request parameters from DalvonixApp's static fields.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

import com.dalvonix.happybirthdayquoteswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String input) {
		if (input == null) {
			return false;
		} else if (input.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isNull(String input) {
		return !isNotNull(input);
	}
	
	/**
	 * Replaces the second-to-last path segment: "a/b/300/x.jpg" with newSize "600" becomes
	 * "a/b/600/x.jpg", because start keeps "a/b/" and end keeps "/x.jpg".
	 */
	public static String reDoUrl(String url, String newSize) {
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0, start.lastIndexOf("/")+1);
		
		String end = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(start);
		sb.append(newSize).append(end);
		return sb.toString();
	}
	
	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	/**
	 *  拼接url 
	 */
	public static String formateUrl(String url) {
		// replace swaps every space in one pass, so this loop runs at most once, and only when
		// some space sits after index 0.
		while (url.indexOf(" ")>0) {
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		int adfree = 0;
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME,DalvonixApp.VERSION,lang, DalvonixApp.DEVICEID, adfree );
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}
		return url;
	}
}
