/*
 * Null-or-empty checks plus URL reshaping: swapping a path segment, flattening a URL into a
 * file-name-like string, and appending app parameters read from DalvonixApp's static fields.
 */
package com.dalvonix.ladygagawallpapers.util;

import com.dalvonix.ladygagawallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

    public static boolean isNotNull(String str) {
        return str == null ? false : !str.equals("");
    }

    public static boolean isNull(String str) {
        return !isNotNull(str);
    }

    /**
     * Example: "a/b/320x480/x.jpg" with WH "480x720" gives "a/b/480x720/x.jpg"; a url without any
     * '/' makes substring throw.
     */
    public static String reDoUrl(String url, String WH) {
        // replaces the second-to-last path segment with WH
        String path = url.substring(0, url.lastIndexOf("/"));
        path = path.substring(0, path.lastIndexOf("/") + 1);

        String file = url.substring(url.lastIndexOf("/"), url.length());

        StringBuffer sb = new StringBuffer(path);
        sb.append(WH).append(file);
        return sb.toString();
    }

    public static String url2Path(String url) {
        return url.replaceAll(":", "").replaceAll("/", "");
    }

    public static String formateUrl(String url) {
        // replace swaps every space in one pass, so the body runs at most once.
        while (url.indexOf(" ") > 0) {
            url = url.replace(" ", "%20");
        }
        String lang = Locale.getDefault().getLanguage();
        String params = String.format(
                "app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
                DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
                DalvonixApp.DEVICEID, 0);
        int res_index = url.indexOf("?");
        if (-1 == res_index) {
            url = url + "?" + params;
        } else {
            url = url + "&" + params;
        }
        return url;
    }
}
