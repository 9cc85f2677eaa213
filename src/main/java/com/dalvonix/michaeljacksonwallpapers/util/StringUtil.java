/*
 * Static string helpers: null-or-empty checks, swapping the second-to-last path segment of a URL,
 * flattening a URL into a file name, and appending the app's shared query parameters.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

import com.dalvonix.michaeljacksonwallpapers.DalvonixApp;

import java.util.Locale;

/**
 * String 相关的操作处理类
 * 
 */
public class StringUtil {

	/**
	 * 字符串null/“”字符串的判断
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotNull(String str) {
		if (null == str)
			return false;
		else if (str.equals(""))
			return false;
		return true;

	}

	/**
	 * 字符串null/“”字符串的判断
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		return !isNotNull(str);
	}

	/**
	 * 将原始url倒数第二段路径换为newSix
	 * 
	 * @param originalUrl
	 * @param newSix
	 * @return
	 */
	public static String reDoUrl(String originalUrl, String newSix) {

		String str = originalUrl.substring(0, originalUrl.lastIndexOf("/"));

		str = str.substring(0, str.lastIndexOf("/") + 1);
		
		String str2 = originalUrl.substring(originalUrl.lastIndexOf("/"),
				originalUrl.length());

		StringBuffer sb = new StringBuffer(str);
		sb.append(newSix).append(str2);

		return sb.toString();
	}
	
	/**
	 * url 转换成path：去掉其中的“:”和“/”
	 * @param url
	 * @return
	 */
	public static String url2Path(String url){
		
		String type = url;
		
		type = type.replaceAll(":", "");
		type = type.replaceAll("/", "");
		
		return type;
		
	}
	
	
	/**
	 * 公共访问的url带上统一的参数 app、v、lang、deviceid、adfree、phonetype
	 * @param serverUrl
	 * @return
	 */
	public static String formateUrl(String serverUrl){
		
		String tempdata = serverUrl;
		
		while(tempdata.indexOf(" ") > 0){
			
			// replace swaps every space in a single pass.
			tempdata = tempdata.replace(" ", "%20");
			
		}
		
		String lang = Locale.getDefault().getLanguage();
		
		// Reads DalvonixApp's static fields at call time; any still null appear as the text
		// "null", and adfree is always 0.
		String comparams = 
			String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", 
					DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
		
		int resIndex = tempdata.indexOf("?");
		
		if(-1 == resIndex){
			
			tempdata += "?" + comparams;
			
		}else{
			
			tempdata += "&" + comparams;
			
		}
		
		return tempdata;
		
	}

}
