/*
 * String checks and URL rewriting helpers; formateUrl also appends the app's identity parameters,
 * read from DalvonixApp's static fields.
 */
package com.dalvonix.lionelmessiwallpapers.util;

import com.dalvonix.lionelmessiwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
    public static boolean isNotNull(String t) {
        // Null and empty both count as not set; a blank " " counts as set.
        return t == null ? false : t.equals("") ? false : true;
    }

    public static boolean isNull(String t) {
        return isNotNull(t) ? false : true;
    }

    public static String reDoUrl(String rthis, String clarity) {
        // Replaces the second-to-last path segment with clarity: "a/b/small/x.jpg" with "large"
        // gives "a/b/" + "large" + "/x.jpg" = "a/b/large/x.jpg".
        String ret1 = rthis.substring(0, rthis.lastIndexOf("/"));
        ret1 = ret1.substring(0, ret1.lastIndexOf("/") + 1);
        String ret2 = rthis.substring(rthis.lastIndexOf("/"), rthis.length());
        StringBuffer sb = new StringBuffer(ret1);
        sb.append(clarity).append(ret2);
        return sb.toString();
    }

    public static String url2Path(String url) {
        // Removes every colon and slash, so "a:b/c" becomes "abc".
        String ret = url.replaceAll(":", "");
        ret = ret.replaceAll("/", "");
        return ret;
    }

    public static String formateUrl(String original_url) {
        String ret = original_url;
        while (ret.indexOf(" ") > 0) {
            // replace swaps every space in a single pass.
            ret = ret.replace(" ", "%20");
        }
        String lang = Locale.getDefault().getLanguage();

        String params = String
                .format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",
                        DalvonixApp.APPNAME, DalvonixApp.VERSION, lang,
                        DalvonixApp.DEVICEID, 0);
        int res_index = ret.indexOf("?");
        // Joins with "?" when the URL has no query yet, otherwise with "&".
        if (-1 == res_index) {
            ret = ret + "?" + params;
        } else {
            ret = ret + "&" + params;
        }
        return ret;
    }
}
