/*
 * String helpers for null-or-empty checks and for rewriting image URLs. They swap a size segment,
 * flatten a URL into a file name and append client query parameters.
 */
package com.dalvonix.lilwaynewallpapers.util;

import com.dalvonix.lilwaynewallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	public static boolean isNotNull(String string){
		if( string == null){
			return false;
		}

		if( string.equals("")){
			return false;
		}

		return true;
	}
	
	public static boolean isNull(String string){
		return !isNotNull(string);
	}
	
	
	/**
	 * Replaces the path segment just before the file name. For example, "a/b/320x480/x.jpg" with
	 * "480x720" becomes "a/b/480x720/x.jpg". A url with no slash throws.
	 */
	public static String reDoUrl(String url,String newSize){
		
		String tmpUrl = url.substring(0, url.lastIndexOf("/"));
		tmpUrl = tmpUrl.substring(0, tmpUrl.lastIndexOf("/") + 1);
		String suffix = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer newUrl = new StringBuffer(tmpUrl);
		newUrl.append(newSize).append(suffix);

		return newUrl.toString();
	}

	
	public static String url2Path(String url){
		
		// Drops colons and slashes so the whole URL can serve as one file name.
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		
		// The loop tests for an index above 0, so a space that sits only at position 0 is left.
		// replace handles all other spaces in one pass.
		while(url.indexOf(" ")>0){
			url=url.replace(" ", "%20");
		}
		
		String locale= Locale.getDefault().getLanguage();
		final String params  = "app=4P_"+DalvonixApp.APPNAME+"A&v="+DalvonixApp.VERSION+"&lang="+ locale +"&deviceid="+DalvonixApp.DEVICEID + "&adfree=" +0 +"&phonetype=android";
		final int res_index = url.indexOf("?");
		// The parameters are joined with ? or & depending on whether the URL already has a query.
		if( -1 ==res_index){
			url = url + "?" + params;
		} else {
			url = url + "&" + params;
		}
		
		return url;
	}
}
