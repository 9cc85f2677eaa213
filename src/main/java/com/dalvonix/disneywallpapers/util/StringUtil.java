/*
 * String helpers for null-or-empty checks and for reshaping image URLs: swapping the size segment
 * before the file name, flattening a URL into a file name, and appending client query parameters.
 */
package com.dalvonix.disneywallpapers.util;

import com.dalvonix.disneywallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str) {
		if (str == null) {
			return false;
		}
		return !str.equals("");
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}
	
	public static String reDoUrl(String url,String newSize){
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0,start.lastIndexOf("/")+1);
		String end = url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer sb = new StringBuffer(start);
		sb.append(newSize).append(end);
		return sb.toString();
	}
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		String locale = Locale.getDefault().getLanguage();
		
		String params = String
		.format(
				"app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android"
				, new Object[] { DalvonixApp.APPNAME, DalvonixApp.VERSION, locale,
						DalvonixApp.DEVICEID, 0 });
		int res_index = url.indexOf("?");
		// Adds the parameters with "?" when the URL has no query yet, otherwise with "&".
		if(-1 == res_index){
			url = url + "?" + params;
			
		}else{
			url = url +"&"+ params;
		}
		return url;
	}
	
}
