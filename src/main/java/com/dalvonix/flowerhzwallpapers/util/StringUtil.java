/*
 * Blank checks, plus rewriting image URLs into resized URLs, flat file names and request URLs.
 */
package com.dalvonix.flowerhzwallpapers.util;

import com.dalvonix.flowerhzwallpapers.DalvonixApp;

public class StringUtil {
	public static boolean isNotNull(String path){
		return path==null?false:path.equals("")?false:true;
	}
	public static boolean isNull(String path){
		return !isNotNull(path);
	}
	
	public static String reDoUrl(String url,String newSize){
		if(!url.contains("ggpht")){
			return url;
		}else{
			// Replaces the second-to-last path segment: .../a/s400/p.jpg with "s800" becomes
			// .../a/s800/p.jpg.
			String r = url.substring(0,url.lastIndexOf("/"));
			r = r.substring(0, r.lastIndexOf("/")+1);
			String end = url.substring(url.lastIndexOf("/"),url.length());
			StringBuffer sb = new StringBuffer(r);
			sb.append(newSize).append(end);
			return sb.toString();
		}
	}
	public static String url2Path(String url) {
		// Drops every colon and slash, e.g. c:/a/b.jpg becomes cab.jpg.
		return url.replaceAll(":", "").replaceAll("/", "");
	}
	
	public static String formateUrl(String url){
		
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		
		// WE_NEED is added as a new query string, or as one more parameter when a "?" is already
		// present.
		int res_index = url.indexOf("?");
		if(-1==res_index){
			url += "?" + DalvonixApp.WE_NEED;
		}else{
			url += "&" + DalvonixApp.WE_NEED;
		}
		
		return url;
	}
}
