/*
 * Small string helpers: empty checks and URL rewriting, including appending app and device query
 * parameters.
 */
package com.dalvonix.graffitiwallpapers.util;

import com.dalvonix.graffitiwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	/**
	 * Both null and "" count as null; whitespace such as " " does not.
	 */
	public static boolean isNotNull(String s){
		return (s == null)?false:!s.equals("");
	}
	public static boolean isNull(String s){
		return !isNotNull(s);
	}
	
	/**
	 * Replaces the second-to-last path segment with isSmall: for "a/big/x.jpg" and "small", s is
	 * "a/big", url2 is "a/" and url3 is "/x.jpg", giving "a/small/x.jpg". url needs at least one
	 * '/'.
	 */
	public static String reDoUrl(String url,String isSmall) {
		String s = url.substring(0, url.lastIndexOf("/"));
		String url2 = s.substring(0, s.lastIndexOf("/") + 1);
		String url3 = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(url2);
		sb.append(isSmall).append(url3);
		return sb.toString();
		
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while (url.indexOf(" ")> 0){
			url = url.replace(" ", "%20");
		}
			
		String lang = Locale.getDefault().getLanguage();
		String pamras = String.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME,
				DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID,0);
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + pamras;
		} else {
			url = url + "&" + pamras;
		}
		return url;
	}
}
