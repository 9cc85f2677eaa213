/*
 * Provides string helpers for empty checks and URL rewriting: reDoUrl replaces a path segment,
 * url2Path flattens a URL into a name, and formateUrl appends fixed app query parameters.
 */
package com.dalvonix.happynewyearwallpaper.util;

import com.dalvonix.happynewyearwallpaper.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String str) {
		if (str == null)
			return false;
		if (str.equals(""))
			return false;
		return true;
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	/**
	 * Replaces the segment before the last one with bs. For a/b/c.jpg and x, curl is a/b, ubs is
	 * a/, ferhur is /c.jpg, and the result is a/x/c.jpg. The url must contain a slash, or the
	 * first substring throws.
	 */
	public static String reDoUrl(String url, String bs) {
		String curl = url.substring(0, url.lastIndexOf("/"));
		String ubs = curl.substring(0, curl.lastIndexOf("/") + 1);
		String ferhur = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(ubs);
		sb.append(bs).append(ferhur);
		return sb.toString();
	}
	public static String url2Path(String url){
		String path=url.replaceAll(":", "");
		path=path.replaceAll("/", "");
		return path;
	}
	
	public static String formateUrl(String url){
		 while (url.indexOf(" ") > 0) {
			 url = url.replace(" ", "%20");
	        }
		 String lang=Locale.getDefault().getLanguage();
		 
		 String nurl=String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
				 DalvonixApp.APPNAME,
				 DalvonixApp.VERSION,
				 lang,
				 DalvonixApp.DEVICEID,
				 0);
		 // Uses ? when the URL has no query yet, and & otherwise.
		 int res_index = url.indexOf("?");
		 if (-1 == res_index) {
			 url += "?" + nurl;
		 } else {
			 url += "&" + nurl;
		 }
		 return url;
	}
}
