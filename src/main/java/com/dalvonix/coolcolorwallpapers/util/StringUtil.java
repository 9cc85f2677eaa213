/*
 * Helpers for emptiness tests, swapping one path segment of an image URL, flattening a URL into a
 * file name, and appending client query parameters.
 */
package com.dalvonix.coolcolorwallpapers.util;

import com.dalvonix.coolcolorwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

    /**
     * True only for a non-null, non-empty string; " " counts as not null.
     */
    public static boolean isNotNull(String value) {
        return null == value ? false : !value.equals("");
    }

    public static boolean isNull(String value) {
        return !isNotNull(value);
    }

    /**
     * Replaces the second-to-last path segment: "a/b/320/x.jpg" with "640" gives start "a/b/" and
     * end "/x.jpg", so the result is "a/b/640/x.jpg". A url with no "/" throws.
     */
    public static String reDoUrl(String url, String newSize) {
        String start = url.substring(0, url.lastIndexOf("/"));
        start = start.substring(0, start.lastIndexOf("/") + 1);
        String end = url.substring(url.lastIndexOf("/"), url.length());
        StringBuffer sb = new StringBuffer(start);
        sb.append(newSize).append(end);

        return sb.toString();
    }

    /**
     * Drops every ":" and "/", e.g. "c:/a/b.jpg" becomes "cab.jpg".
     */
    public static String url2Path(String url) {
        return url.replaceAll(":", "").replaceAll("/", "");
    }
    
    /**
     * Spaces become %20, then the parameters are joined with "?" when the URL has no query yet and
     * with "&" when it has one.
     */
    public static String formateUrl(String url) {
        while(url.indexOf(" ") > 0) {
            url = url.replace(" ", "%20");
        }
        
        String lang = Locale.getDefault().getLanguage();
        
        // get others message
        String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
                DalvonixApp.APPNAME,
                DalvonixApp.VERSION,
                lang,
                DalvonixApp.DEVICEID,
                0
                );
        
        int res_index = url.indexOf("?");
        if(-1 == res_index) {
            url = url + "?" + params;
        } else {
            url = url + "&" + params;
        }

        return url;
    }
}
