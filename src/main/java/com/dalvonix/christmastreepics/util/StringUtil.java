/*
 * String helpers: null-or-empty tests, rewriting one URL path segment, flattening a URL into a
 * file name, and adding app and device query parameters to a request URL.
 */
package com.dalvonix.christmastreepics.util;

import com.dalvonix.christmastreepics.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String s) {
		if (s == null) return false;
		// Only null and "" count as empty; a string of spaces passes as not null.
		return !(s.equals(""));
	}

	public static boolean isNull(String s) {
		return !isNotNull(s);
	}

	/**
	 * Example: "a/b/c/img.jpg" with size "s" cuts to "a/b/c", then "a/b/", keeps "/img.jpg", and
	 * gives "a/b/s/img.jpg".
	 */
	public static String reDoUrl(String oriUrl,String size) {
		// replaces the path segment before the file name with the given size
		String tempUrl = oriUrl.substring(0,
				oriUrl.lastIndexOf("/"));
		tempUrl = tempUrl.substring(0,tempUrl.lastIndexOf("/") + 1);
		String tempUrl2 = oriUrl.substring(oriUrl.lastIndexOf("/"),
				oriUrl.length());
		StringBuffer sb = new StringBuffer(tempUrl);
		sb.append(size).append(tempUrl2);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		// Removes every colon and slash, so "a:/b/c" becomes "abc".
		String temp = url.replaceAll(":", "");
		return temp.replaceAll("/", "");
	}
	public static String formateUrl(String url){
		// One replace call encodes every space, so "a b" becomes "a%20b".
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}
		// add app info
		String lang = Locale.getDefault().getLanguage();
		String appinfo = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
				DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
		// A URL that already has a query gets the app parameters after "&", and any other URL gets
		// them after "?".
		int res_index = url.indexOf("?");
		if(-1 == res_index){
			url = url+"?"+appinfo;
		}else{
			url = url+"&"+appinfo;
		}
		return url;
	}
}
