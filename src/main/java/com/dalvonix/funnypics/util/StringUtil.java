/*
 * String helpers for null-or-empty checks and for reshaping image and request URLs. formateUrl
 * reads the static app name, version and device id from DalvonixApp, so it gives complete
 * parameters only after that class has set them at startup.
 */
package com.dalvonix.funnypics.util;

import com.dalvonix.funnypics.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	
	/**
	 * Treats both null and "" as absent; a string of spaces counts as present.
	 */
	public static boolean isNotNull(String source) {
		if (source == null) {
			return false;
		} else {

			return !source.equals("");
		}

	}

	public static boolean isNull(String source) {
		return !isNotNull(source);
	}
	
	/**
	 * Swaps the second-to-last path segment. For example "a/b/small/x.jpg" with "big" becomes
	 * "a/b/" plus "big" plus "/x.jpg", giving "a/b/big/x.jpg". The URL needs at least one slash,
	 * or substring throws.
	 */
	public static String reDoUrl(String url,String newSize){
		String oldSize = url.substring(0,url.lastIndexOf("/"));
		oldSize=oldSize.substring(0,oldSize.lastIndexOf("/")+1);
		String param=url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer sb=new StringBuffer(oldSize);
		sb.append(newSize).append(param);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		while(url.indexOf(" ")>0){
			url=url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		String params = String
				.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
						DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
						DalvonixApp.DEVICEID, 0);
		// Adds the fixed parameters with "?" when the URL has no query yet, or with "&" when it
		// does.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url=url + "?" + params;
		} else {
			url=url + "&" + params;
		}
		return url;
	}

}
