/*
 * String helpers: emptiness tests, a URL rewrite that replaces the second-to-last path segment,
 * flattening a URL into a file name, and appending the app's identifying query parameters.
 */
package com.dalvonix.nbawallpapers.util;

import com.dalvonix.nbawallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * 判断字符串是否为非空字符串.<br>
	 * 
	 * @param str - 需要判断字符串
	 * @return boolean -> true | false
	 */
	public static boolean isNotNull(String str) {
		if (str == null)
			return false;
		
		// Only null and the zero-length string count as empty, so " " counts as non-empty.
		return !str.equals("");
	}
	
	/**
	 * 判断字符串是否为空字符串.<br>
	 * 
	 * @param str - 需要判断字符串
	 * @return boolean -> true | false
	 */
	public static boolean isNull(String str) {
		return !isNotNull(str);
	}
	
	public static String reDoUrl(String u ,String s){
		
		// Example: u "x/y/z/f.jpg" with s "s" gives a "x/y/z", then "x/y/", and b "/f.jpg", for a
		// result of "x/y/s/f.jpg". A u with no "/" makes substring throw
		// StringIndexOutOfBoundsException.
		String a = u.substring(0, u.lastIndexOf("/"));
		a = a.substring(0, a.lastIndexOf("/") + 1);
		
		String b = u.substring(u.lastIndexOf("/"),u.length());
		
		StringBuffer buf = new StringBuffer(a);
		buf = buf.append(s).append(b);
		return buf.toString();
	}
	
	public static String url2Path(String u){
		// Removes every ':' and '/', so "h:/p/q.jpg" becomes "hpq.jpg"; neither character is
		// special to replaceAll's regex.
		return u.replaceAll(":", "").replaceAll("/", "");
		
	}
	
	
	public static String formateUrl(String u){
		// String.replace substitutes every space in one pass, so this loop runs at most once.
		while(u.indexOf(" ")>0){
			u = u.replace(" ", "%20");
		}
		
		String lang = Locale.getDefault().getLanguage();
		
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
				DalvonixApp.APPNAME,
				DalvonixApp.VERSION,
				lang,
				DalvonixApp.DEVICEID,
				0);
		// The separator depends on whether u already has a query: "?" starts a new one and "&"
		// extends an existing one.
		int res_index = u.indexOf("?");
		if(-1 == res_index){
			u = u + "?" + params;
		}else{
			u = u + "&" + params;
		}
		
		return u;
	}
}
