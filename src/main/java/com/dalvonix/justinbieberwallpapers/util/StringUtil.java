/*
 * Static string helpers: empty checks, rewriting an image URL's last directory, flattening a URL
 * into a name usable as a path, and adding the app's query parameters to a request URL.
 */
package com.dalvonix.justinbieberwallpapers.util;

import com.dalvonix.justinbieberwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

	/**
	 * 判空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNotNull(String str) {
		if (str == null) {
			return false;
		}
		return !str.equals("");
	}

	/**
	 * 判空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {

		return !isNotNull(str);
	}

	/**
	 * 重新构造url
	 * 
	 * @param url
	 * @param px
	 * @return
	 */
	public static String reDoUrl(String url, String px) {
		String temp_url = url.substring(0, url.lastIndexOf("/"));
		temp_url = temp_url.substring(0, temp_url.lastIndexOf("/") + 1);
		String temp_url1 = url.substring(url.lastIndexOf("/"), url.length());
		StringBuffer sb = new StringBuffer(temp_url);
		sb.append(px);
		sb.append(temp_url1);
		return sb.toString();
	}

	/**
	 * 将URL转成目录支持的路径
	 * 
	 * @param url
	 * @return
	 */
	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String oldurl) {
		while (oldurl.indexOf(" ") > 0) {
			oldurl = oldurl.replace(" ", "%20");
		}
		String lang = Locale.getDefault().getLanguage();
		// Uses DalvonixApp's static APPNAME, VERSION and DEVICEID, so they should be set before
		// this is called; adfree is always 0 here.
		String paras = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME,
				DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID, 0);
		int res_index = oldurl.indexOf("?");
		// The parameters start the query with "?" or are joined to an existing one with "&".
		if (-1 == res_index) {
			oldurl += "?" + paras;
		} else {
			oldurl += "&" + paras;
		}
		return oldurl;

	}
}
