/*
 * String helpers that test for null or empty strings, swap the next-to-last path segment of a URL,
 * and flatten a URL into a file-name-like string. They also append fixed query parameters naming
 * the app, its version, the language and the device.
 */
package com.dalvonix.funnyanimewallpapers.util;

import com.dalvonix.funnyanimewallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String str) {
		if (str == null) {
			return false;
		} else {
			if (str.equals("")) {
				return false;
			}
		}

		return true;
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}
	
	public static String reDoUrl(String url,String newSize){
		String detail_size="";
		// Example: for "a/b/big/x.jpg" with newSize "small", this keeps "a/b/", newUrl is
		// "/x.jpg", and the result is "a/b/small/x.jpg". A URL with no slash makes substring
		// throw.
		detail_size=url.substring(0, url.lastIndexOf("/"));
		detail_size=detail_size.substring(0, detail_size.lastIndexOf("/")+1);
		String newUrl=url.substring(url.lastIndexOf("/"), url.length());
		
		StringBuffer buffer = new StringBuffer(detail_size);
		buffer.append(newSize).append(newUrl);
		
		return buffer.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		// One pass replaces every space with %20; the loop only runs when the first space is past
		// index 0.
		while (url.indexOf(" ")>0 ) {
			url=url.replace(" ", "%20");
		}
		
		String currLang = Locale.getDefault().getLanguage();
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
				DalvonixApp.APPNAME,DalvonixApp.VERSION,currLang,DalvonixApp.DEVICEID,0);
		StringBuffer buffer_url=new StringBuffer(url);
		// Joins with "?" when the URL has none and with "&" otherwise, so existing parameters are
		// kept; adfree is always sent as 0.
		int res_index=buffer_url.indexOf("?");
		if(-1==res_index){
			buffer_url.append("?");
		}else {
			buffer_url.append("&");
		}
		buffer_url.append(params);
		
		return buffer_url.toString();
	}
	
 
}
