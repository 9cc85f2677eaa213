/*
 * Static string helpers: null-or-empty checks, rewriting the size segment of URLs that contain
 * "ggpht", flattening a URL into a file name, and appending the app's query parameters to a URL.
 */
package com.dalvonix.spacehzwallpapers.util;

import com.dalvonix.spacehzwallpapers.DalvonixApp;

public class StringUtil {
	public static boolean isNotNull(String s) {
		return !(s == null || s.equals(""));
	}

	public static boolean isNull(String s) {
		return !isNotNull(s);
	}

	/**
	 * 转换google图片大小
	 * 
	 * @param url
	 * @param newSize
	 */
	public static String reDoUrl(String url, String newSize) {
		if (url.contains("ggpht")) {
			// The path segment just before the file name is swapped for newSize, so
			// ".../s400/a.jpg" with "s200" gives ".../s200/a.jpg".
			String f = url.substring(0, url.lastIndexOf("/"));
			f = f.substring(0, f.lastIndexOf("/") + 1);

			String l = url.substring(url.lastIndexOf("/"), url.length());

			StringBuffer sb = new StringBuffer(f);
			sb.append(newSize).append(l);

			url = sb.toString();
		}
		return url;
	}

	/**
	 * URL转PATH
	 * 
	 * @param url
	 */
	public static String url2Path(String url) {
		// Only ':' and '/' are removed, so "a:b/c.jpg" becomes "abc.jpg".
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		// One replace swaps every space for %20, so the loop body runs at most once.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		int res_index = url.indexOf("?");

		// Picks '?' or '&' so that WE_NEED joins an existing query instead of starting a second
		// one.
		if (-1 == res_index) {
			url = url + "?" + DalvonixApp.WE_NEED;
		} else {
			url = url + "&" + DalvonixApp.WE_NEED;
		}
		return url;
	}

}
