package com.dalvonix.snowwallpapers.util;

import com.dalvonix.snowwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	/**
	 * True only for a non-null, non-empty string; whitespace-only counts as not null.
	 */
	public static boolean isNotNull(String str){
		if(str == null) return false;
		return !str.equals("") ? true:false;
	}
	
	public static boolean isNull(String str){
		return !isNotNull(str);
	}

	/**
	 * Replaces the second-to-last path segment of the url with newSize.
	 */
	public static String reDoUrl(String url, String newSize){
		String temp ="";
		temp = url.substring(0,url.lastIndexOf("/"));
		temp = temp.substring(0, temp.lastIndexOf("/")+1);
		String middle = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(temp);
		sb.append(newSize).append(middle);
		return sb.toString();
	}

	/**
	 * Strips ':' and '/' from the url so it can be used as a file name.
	 */
	public static String url2Path(String url){
		String temp = url.replaceAll(":", "");
		temp = temp.replaceAll("/", "");
		return temp;
	}
	
	/**
	 * Encodes spaces and appends the app's query parameters.
	 */
	public static String formateUrl(String url){
		// replace swaps every space in one pass; a url whose only space is at index 0 is left as
		// is.
		while(url.indexOf(" ")> 0){
			url = url.replace(" ", "%20");
		}
		final String lang = Locale.getDefault().getLanguage();
		// adfree is always sent as 0.
		boolean is_adfree = false;
		String version = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME, DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID, is_adfree?1:0);
		// Uses "?" or "&" depending on whether the url already has a query.
		int res_index = url.indexOf("?");
		if(-1 == res_index){
			url = url+ "?"+ version;
		}else{
			url = url+ "&"+ version;
		}
		return url;
	}
}
