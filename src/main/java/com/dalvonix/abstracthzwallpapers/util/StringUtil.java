/*
 * Null-or-empty checks plus URL helpers: resizing a path segment in ggpht URLs, flattening URLs
 * into names without colons or slashes, and encoding spaces before appending the
 * DalvonixApp.WE_NEED parameters.
 */
package com.dalvonix.abstracthzwallpapers.util;

import com.dalvonix.abstracthzwallpapers.DalvonixApp;

public class StringUtil {

	// 值不为空
	public static boolean isNotNull(String value) {
		if (null == value) {
			return false;
		}
		return !value.equals("");
	}

	// 值为空
	public static boolean isNull(String value) {
		return !isNotNull(value);
	}

	// 替换ggpht图片地址中倒数第二段(尺寸段)为newSize
	public static String reDoUrl(String url, String newSize) {
		if (!url.contains("ggpht")) {
			return url;
		}

		// Example: "h/x/s100/p.jpg" with "s200" keeps "h/x/", adds "s200", then "/p.jpg", giving
		// "h/x/s200/p.jpg".
		int start = url.lastIndexOf("/");
		String head = url.substring(0, start);
		start = head.lastIndexOf("/");
		String cuthead = head.substring(0, start + 1);

		int end = url.lastIndexOf("/");
		String cutUrl = url.substring(end, url.length());

		StringBuffer sb = new StringBuffer(cuthead);
		sb.append(newSize).append(cutUrl);
		return sb.toString();
	}

	public static String url2Path(String url) {
		return url.replaceAll(":", "").replaceAll("/", "");
	}

	public static String formateUrl(String url) {
		// replace swaps every space at once, so the body runs at most once.
		while (url.indexOf(" ") > 0) {
			url = url.replace(" ", "%20");
		}

		// Uses '?' when the URL has no query yet, otherwise '&', so the extra parameters always
		// form a valid query.
		int res_index = url.indexOf("?");
		if (-1 == res_index) {
			url = url + "?" + DalvonixApp.WE_NEED;
		} else {
			url = url + "&" + DalvonixApp.WE_NEED;
		}
		return url;
	}
}
