/*
 * Small string helpers for emptiness tests and for rewriting image and request URLs.
 */
package com.dalvonix.nflwallpapers.util;

import com.dalvonix.nflwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * Only null and "" count as empty; " " is treated as not null.
	 */
	public static boolean isNotNull(String s){
		if(s==null){
			return false;
		}else return !s.equals("");
	}
	public static boolean isNull(String s){
		return !isNotNull(s);
	}
	
	/**
	 * Replaces the path segment before the file name. For "a/b/320/x.jpg" and "480", the prefix is
	 * cut to "a/b/" and the suffix is "/x.jpg", giving "a/b/480/x.jpg". A string with no slash
	 * makes substring throw.
	 */
	public static String reDoUrl(String toService,String newSize){
		String prefix = toService.substring(0, toService.lastIndexOf("/"));
		prefix = prefix.substring(0, prefix.lastIndexOf("/")+1);
		String sufix = toService.substring(toService.lastIndexOf("/"), toService.length());
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(newSize).append(sufix);
		return sb.toString();
	}
	public static String url2Path(String url){
		// Removes every colon and slash, so "a:/b/c.jpg" becomes "abc.jpg".
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String requestUrl){
		while(requestUrl.indexOf(" ") >0){
			requestUrl = requestUrl.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		int _isFree = 0;
		String req_curl = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME,
				DalvonixApp.VERSION, 
				lang,
				DalvonixApp.DEVICEID,
				_isFree);
		// The client parameters are joined with '?' when the URL has no query yet, and with '&'
		// otherwise.
		int res_index = requestUrl.indexOf("?");
		if (-1 == res_index) {
			requestUrl = requestUrl + "?" + req_curl;
		} else {
			requestUrl = requestUrl + "&" + req_curl;
		}
		return requestUrl;
	}
}
