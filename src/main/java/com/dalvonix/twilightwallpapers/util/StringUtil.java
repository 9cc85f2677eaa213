/*
 * Helpers for null-or-empty checks and for reshaping URLs: swapping the size segment of a path,
 * flattening a URL into a name, and appending the app's query parameters.
 */
package com.dalvonix.twilightwallpapers.util;

import com.dalvonix.twilightwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	public static boolean isNotNull(String value){
		return (value == null) ? false : !value.equals("");
	}
	
	public static boolean isNull(String value){
		return !isNotNull(value);
	}
	
	public static String reDoUrl(String url, String newSize){
		String uStart = url.substring(0, url.lastIndexOf("/"));
		uStart = uStart.substring(0, uStart.lastIndexOf("/") + 1);
		String uEnd = url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer sb = new StringBuffer(uStart);
		sb.append(newSize).append(uEnd);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		// replace changes all spaces in one pass; because the test is > 0, a string whose only
		// space is at index 0 is left unchanged.
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		String locate = Locale.getDefault().getLanguage();
    	String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
    			DalvonixApp.APPNAME, DalvonixApp.VERSION, locate,DalvonixApp.DEVICEID, 0);
    	int res_index = url.indexOf("?");
    	// The parameters start the query with "?", or are joined to an existing query with "&".
    	if(-1 == res_index){
    		url = url + "?" + params;
    	}else{
    		url = url + "&" + params;
    	}
		return url;
	}
	
}
