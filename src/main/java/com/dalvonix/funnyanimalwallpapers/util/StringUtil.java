/*
 * Static string helpers for URLs: emptiness tests, rewriting a picture URL for another size,
 * flattening a URL into a file name, and appending the client's query parameters to a request URL.
 */
package com.dalvonix.funnyanimalwallpapers.util;

import com.dalvonix.funnyanimalwallpapers.DalvonixApp;

import java.util.Locale;

/**
 * String Process
 */
public class StringUtil {

    /**
     * Only null and "" count as empty; a string of spaces such as " " counts as not null.
     */
    public static boolean isNotNull(String str) {
        boolean result = true;
        if (null == str)
            result = false;
        else if (str.equals("")) {
            result = false;
        }
        return result;
    }

    public static boolean isNull(String str) {
        return !isNotNull(str);
    }

    public static String reDoUrl(String url, String imgSize) {
        String result = url.substring(0, url.lastIndexOf("/"));
        result = result.substring(0, result.lastIndexOf("/") + 1);
        String end = url.substring(url.lastIndexOf("/"), url.length());
        StringBuffer buf = new StringBuffer(result);
        buf.append(imgSize).append(end);
        return buf.toString();
    }

    /**
     * turns a url into a cache file name
     * 
     * @param url
     * @return
     */
    public static String url2Path(String url) {
        return url.replaceAll(":", "").replaceAll("/", "");
    }

    /**
     * encodes spaces and appends the client parameters
     * 
     * @param url
     * @return
     */
    public static String formateUrl(String url) {
        while (url.indexOf(" ") > 0) {
            url = url.replace(" ", "%20");
        }
        String lang = Locale.getDefault().getLanguage();
        // adfree is always sent as 0, and lang comes from the default locale's language code, such
        // as "en".
        String suffix =
            String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
                DalvonixApp.APPNAME, DalvonixApp.VERSION, lang, DalvonixApp.DEVICEID, 0);
        // A url that already has a query gets "&" before the suffix, and one without a query gets
        // "?".
        int res_index = url.indexOf("?");
        if (-1 == res_index) {
            url = url + "?" + suffix;
        } else {
            url = url + "&" + suffix;
        }
        return url;
    }
}
