/*
 * Static string helpers: checks for null or empty, rewrites a URL's parent path segment, flattens
 * a URL into a file name, and appends the app's query parameters to a request URL.
 */
package com.dalvonix.taylorswiftwallpapers.util;

import com.dalvonix.taylorswiftwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String s) {
		if (s == null)
			return false;
		else {
			if (s.equals("")) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static boolean isNull(String s) {
		return !isNotNull(s);
	}
	
	/**
	 * Replaces the segment just before the file name: "a/b/small/x.jpg" with "big" gives
	 * "a/b/big/x.jpg". A url with no slash throws StringIndexOutOfBoundsException.
	 */
	public static String reDoUrl(String url,String newSize) {
		String begin = url.substring(0,url.lastIndexOf("/"));
		begin = begin.substring(0, begin.lastIndexOf("/")+1);
		String end = url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer sb = new StringBuffer(begin);
		sb.append(newSize).append(end);
		return sb.toString();
	}
	
	/**
	 * Drops every colon and slash, so "a:b/c/x.jpg" becomes "abcx.jpg".
	 */
	public static String url2Path(String url) {
		return url.replaceAll(":","").replaceAll("/", "");
	}
	
	public static String formateUrl(String url) {
		
		while (url.indexOf(" ") > 0){
			url = url.replace(" ","%20");
			
		}
		
		String locale=Locale.getDefault().getLanguage();
				
		String params = String.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME, DalvonixApp.VERSION, locale,
				DalvonixApp.DEVICEID, 0);
		int res_index = url.indexOf("?");
		// The separator is & when a query already exists, so the parameters join it instead of
		// starting a second one.
		if (-1 == res_index) {
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}
		return url;
	}
	
}
