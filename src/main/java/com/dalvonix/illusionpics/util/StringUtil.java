/*
 * Small string helpers: blank checks, rewriting a picture URL for another size, and building query
 * parameters from the static values in DalvonixApp.
 */
package com.dalvonix.illusionpics.util;

import com.dalvonix.illusionpics.DalvonixApp;

import java.util.Locale;

/**
 * String utils
 */
public class StringUtil {
	public static boolean isNotNull(String check) {
		if (check == null) 
			return false;
		else
			return !check.equals("");
	}
	
	public static boolean isNull(String check) {
		return !isNotNull(check);
	}
	
	/**
	 * recreate url to load new size picture
	 * @param oldUrl old picture url
	 * @param param new width and height value
	 */
	public static String reDoUrl(String oldUrl, String param) {
		// Replaces the second-to-last path segment with param: a/b/320x480/c.jpg with 480x720
		// gives a/b/480x720/c.jpg. oldUrl needs at least one '/' or substring throws.
		int last_i = oldUrl.lastIndexOf("/");
		String t = oldUrl.substring(0, last_i);
		last_i = t.lastIndexOf("/");
		
		String b = oldUrl.substring(0, last_i + 1);
		String ee = oldUrl.substring(oldUrl.lastIndexOf("/"), oldUrl.length());
		
		StringBuffer newUrl = new StringBuffer(b);
		newUrl.append(param).append(ee);
		
		return newUrl.toString();
	}

	/**
	 * replace the : and / to empty
	 * **/
	public static String url2Path(String oldPath){
		// replaceAll takes a regex, but ':' and '/' are plain characters there, so ab:/c/d.jpg
		// becomes abcd.jpg.
		String newPath = oldPath.replaceAll(":", "");
		newPath = newPath.replaceAll("/", "");
		return newPath;
	} 
	
	/**
	 * Formate url 
	 * **/
	public static String formateUrl(String url) {
	
		// replace swaps every space in one pass, so the loop body runs at most once.
		while(url.indexOf(" ") > 0)
			url = url.replace(" ", "%20");
		
		String lang = Locale.getDefault().getLanguage();
		 
		String start = "app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android";
		String params = String.format(start, DalvonixApp.APPNAME, DalvonixApp.VERSION,
				lang, DalvonixApp.DEVICEID, 0);

		// The parameters join with '?' when the URL has no query yet and with '&' otherwise;
		// adfree is always 0.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}
		return url;
	}

}
