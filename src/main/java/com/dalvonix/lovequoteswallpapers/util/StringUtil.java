/*
 * Small string helpers: null-or-empty checks, rewriting and flattening URLs, and appending
 * identifying query parameters taken from DalvonixApp's static fields.
 */
package com.dalvonix.lovequoteswallpapers.util;

import com.dalvonix.lovequoteswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str){
		if(str==null)return false;
		return !str.equals("");
	}
	
	public static boolean isNull(String str){
		return !isNotNull(str);
	}
	
	/**
	 * Replaces the second-to-last path segment: "a/b/320x480/x.jpg" with "480x720" gives
	 * "a/b/480x720/x.jpg"; a URL with no slash at all throws.
	 */
	public static String reDoUrl(String url,String newSize){
		String rest = url.substring(0,url.lastIndexOf("/"));
		rest = rest.substring(0, rest.lastIndexOf("/")+1);
		String last = url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer sb = new StringBuffer(rest);
		sb.append(newSize).append(last);
		return sb.toString();
		
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	
	public static String formateUrl(String url){
		
		while(url.indexOf(" ") > 0){
			url = url.replace(" ", "%20");
		}
		
    	String lang = Locale.getDefault().getLanguage();
    	String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
    			DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
    	
    	// Uses & instead of ? when the URL already has a query part.
    	int res_index = url.indexOf("?");
    	if(-1 == res_index){
    		url +=("?"+params);
    	}else{
    		url +=("&"+params);
    	}
    	
		return url;
	}
}
