/*
 * String helpers for URL handling: null-or-empty checks, swapping the size segment of a URL path,
 * flattening a URL into a file name, and escaping spaces before appending app query parameters
 * taken from DalvonixApp's static fields.
 */
package com.dalvonix.dogwallpapers.util;

import com.dalvonix.dogwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	

	public static boolean isNotNull(String obj) {
		if (obj == null)
			return false;
		else {
			if (obj.equals("") == true)
				return false;
		}
		return true;
	}

	public static boolean isNull(String obj) {
		return !isNotNull(obj);
	}

	/**
	 * Replaces the next-to-last path segment: "h/a/small/x.jpg" with "big" gives prex "h/a/",
	 * sufix "/x.jpg", and so "h/a/big/x.jpg". A URL with no "/" throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String reDoUrl(String url ,String sizeKey){
		String URL = "";
		String prex = url.substring(0,url.lastIndexOf("/"));
		prex =prex.substring(0,prex.lastIndexOf("/")+1);
		String sufix = url.substring(url.lastIndexOf("/"),url.length());
		
		StringBuffer sb = new StringBuffer(prex);
		sb.append(sizeKey).append(sufix);
		
		URL = sb.toString();
		
		return URL;
	}


	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");

	}
	
	public static String formateUrl(String url){
		
		// replace escapes every space in one pass, so the loop runs at most once. When the only
		// space is at index 0 the condition is false and nothing is escaped.
		while(url.indexOf(" ")>0){
			url= url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		String url_append = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",DalvonixApp.APPNAME,DalvonixApp.VERSION, lang,DalvonixApp.DEVICEID,Integer.valueOf(0));
		
		int res_index = url.indexOf("?");
		if(-1 ==res_index){
			url = url+"?"+url_append;
		}else{
			url = url+"&"+url_append;
		}
		return url;
	}

}
