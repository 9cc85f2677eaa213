/*
 * String helpers: checks for null or empty text, swaps one path segment of a URL, flattens a URL
 * into a name with no colons or slashes, and appends the app's query parameters.
 */
package com.dalvonix.christmasfatherpics.util;

import com.dalvonix.christmasfatherpics.DalvonixApp;

import java.util.Locale;

public class StringUtil {
	public static boolean isNotNull(String str){
		if(null==str){
			return false;
		}else{
			return !str.equals("");
		}
	}
	
	public static boolean isNull(String str){
		return !isNotNull(str);
	}
	
	public static String reDoUrl(String url,String newSize){
		String start = url.substring(0, url.lastIndexOf("/"));
		start = start.substring(0, start.lastIndexOf("/")+1);
		String end = url.substring(url.lastIndexOf("/"), url.length() );
		StringBuffer sb = new StringBuffer(start);
		sb.append(newSize).append(end);
		return sb.toString();
		
	}
	
	 public static String url2Path(String url)
	 {
		return url.replaceAll(":", "").replaceAll("/", "");
	 }
	 
	 public static String formateUrl(String url){
		 
		 // The loop runs only when a space occurs after index 0, and one replace then converts
		 // every space.
		 while(url.indexOf(" ")>0){
			 url=url.replace(" ", "%20");
		 }
		 
		 String lang=Locale.getDefault().getLanguage();
			
			String params=String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",DalvonixApp.APPNAME,
					DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
			
			// Picks "?" or "&" so the parameters join any query already present.
			int res_index=url.indexOf("?");
			
			if(-1==res_index){
				url+="?"+params;
			}else{
				url+="&"+params;
			}
			
			return url;
	 }
}
