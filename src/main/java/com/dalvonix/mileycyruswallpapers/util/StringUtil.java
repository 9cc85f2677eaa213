/*
 * Empty-string tests plus URL helpers that swap a size segment, flatten a URL into a name, and
 * append client query parameters from DalvonixApp's static fields.
 */
package com.dalvonix.mileycyruswallpapers.util;

import com.dalvonix.mileycyruswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str) {
		if (str == null)
			return false;
		return !str.equals("");
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}
	
	/**
	 * Replaces the second-to-last path segment, e.g. "h/a/320/x.jpg" with "480" gives
	 * "h/a/480/x.jpg".
	 */
	public static String reDoUrl(String url,String newSize){
		String tmp = url.substring(0,url.lastIndexOf("/"));
		tmp = tmp.substring(0,tmp.lastIndexOf("/")+1);
		String name = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(tmp);
		sb.append(newSize).append(name);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		// replace swaps every space at once, so the body runs at most once; a URL whose only space
		// is at index 0 fails the > 0 test and keeps it.
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage()+"";
		String param = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=%s", DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0,"android");
		int res_index = url.indexOf("?");
		if(-1==res_index){
			url+="?"+param;
		}else{
			url+="&"+param;
		}
		return url;
	}
}
