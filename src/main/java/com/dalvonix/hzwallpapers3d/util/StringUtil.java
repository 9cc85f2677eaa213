/*
 * String helpers for empty checks and for reshaping image URLs into other URLs or cache file
 * names.
 */
package com.dalvonix.hzwallpapers3d.util;

import com.dalvonix.hzwallpapers3d.DalvonixApp;

public class StringUtil {
	public static boolean isNotNull(String s){
		if(s == null){
			return false;
		}
		return !s.equals("");
	}

	public static boolean isNull(String s){
		return !isNotNull(s);
	}
	
	public static String reDoUrl(String src,String str){
		if(!src.contains("ggpht")){
			return src;
		}
		String start = src.substring(0,src.lastIndexOf("/"));
		start = start.substring(0,start.lastIndexOf("/")+1);
		String end = src.substring(src.lastIndexOf("/"), src.length());
		StringBuffer sb = new StringBuffer(start);
		sb.append(str).append(end);
		return sb.toString();
	}
	
	public static String url2Path(String url){
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		while(url.indexOf(" ") > 0){
			url = url.replace(" ", "%20");
		}
		int res_index = url.indexOf("?");
		// Adds WE_NEED as a new query string when there is no "?", or otherwise as one more
		// parameter after "&".
		if(-1 == res_index){
			url = url + "?" + DalvonixApp.WE_NEED;
		}else{
			url = url + "&" + DalvonixApp.WE_NEED;
		}
		return url;
	}
	
}
