/*
 * Static string helpers: empty checks, replacing a path segment, flattening a URL into a file
 * name, and appending fixed client query parameters.
 */
package com.dalvonix.lomowallpapers.util;

import com.dalvonix.lomowallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	public static boolean isNotNull(String msg) {
		if (msg == null) {
			return false;
		}
		if (msg.equals("")) {
			return false;
		}
		return true;
	}

	public static boolean isNull(String msg) {
		return !isNotNull(msg);
	}

	/**
	 * Swaps the second-to-last path segment: "a/320/x.jpg" with "480" gives "a/480/x.jpg". A URL
	 * with no slash makes substring throw.
	 */
	public static String reDoUrl(String url, String newSize) {
		String tmp = url.substring(0, url.lastIndexOf("/"));
		tmp = tmp.substring(0, tmp.lastIndexOf("/") + 1);
		String path = "";
		path = tmp + newSize;
		tmp = url.substring(url.lastIndexOf("/"), url.length());
		path = path + tmp;
		return path;
	}
	
	/**
	 * Drops every ':' and '/', so "c:/d/e.png" becomes "cde.png".
	 */
	public static String url2Path(String url){
		StringBuffer buff = new StringBuffer(url);
		String name = "";
		name = buff.toString().replaceAll(":", "");
		name = name.replaceAll("/", "");
		return name;
	}
	
	/**
	 * Turns spaces into %20, then appends the client parameters after '?', or after '&' when a
	 * query already exists. adfree is always 0.
	 */
	public static String formateUrl(String url){
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		
		String paras = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
				DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
		int res_index = url.indexOf("?");
		if(-1 ==res_index){
			url += "?" +paras;
		}else{
			url +="&"+paras;
		}
		return url;
	}
}
