/*
 * Static string helpers: emptiness checks, rewriting the second-to-last path segment of a URL,
 * flattening a URL into a file name, and appending app and device query parameters.
 */
package com.dalvonix.taylorlautnerwallpapers.util;

import com.dalvonix.taylorlautnerwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String input){
		if(input==null){
			return false;
		}
		return !input.equals("");
	}
	public static boolean isNull(String input){
		return !isNotNull(input);
	}
	/**
	 * Replaces the segment before the last slash: a/b/c/img.jpg with newSize 480 gives start a/b/,
	 * end /img.jpg and the result a/b/480/img.jpg.
	 */
	public static String reDoUrl(String url,String newSize){
		//得到url最后一个/之前的地址
		String start = url.substring(0, url.lastIndexOf("/"));
		//再获取前一次的/后的地址
		start = start.substring(0, start.lastIndexOf("/")+1);
		//得到最后的地址（文件夹标识）
		String end = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer newUrl = new StringBuffer(start);
		newUrl.append(newSize).append(end);
		return newUrl.toString();
	}
	
	public static String url2Path(String url){
		String c = url.replaceAll(":", "");
		c = c.replaceAll("/", "");
		return c;
	}
	
	public static String formateUrl(String url){
		//替换掉url中的空格 
		while(url.indexOf(" ")>0){
			url = url.replace(" ", "%20");
		}
		String language = Locale.getDefault().getLanguage();
		
		String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
				DalvonixApp.APPNAME,
				DalvonixApp.VERSION,
				language,DalvonixApp.DEVICEID,
				0);
		
		// Uses & instead of ? when the URL already has a query string.
		int res_index = url.indexOf("?");
		if(-1 == res_index){
			url = url+"?"+params;
		}else{
			url = url+"&"+params;
		}
		return url;
	}
	
}
