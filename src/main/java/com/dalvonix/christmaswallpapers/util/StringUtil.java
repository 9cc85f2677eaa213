/*
 * String and URL helpers: null-or-empty tests, swapping the last directory segment of a URL,
 * flattening a URL into a file name, and appending the app's query parameters built from
 * DalvonixApp fields.
 */
package com.dalvonix.christmaswallpapers.util;

import com.dalvonix.christmaswallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
    
    /**
     * Null and "" count as null; a whitespace-only string such as " " counts as not null.
     */
    public static boolean isNotNull(String str){
        if(str == null ){
            return false;
        }
        
        if(str.equals("")){
            return false;
        }
        
        return true;
    }
    
    public static boolean isNull(String str){
        return !isNotNull(str);
    }
    
    /**
     * Replaces the last directory segment with type: for a/b/small/x.jpg and type big, p1 becomes
     * a/b/, p2 /x.jpg, giving a/b/big/x.jpg. The URL needs at least one slash, or substring gets
     * -1 and throws.
     */
    public static String reDoUrl(String cover_url,String type){
        String p1 = cover_url.substring(0, cover_url.lastIndexOf("/"));
        
        p1 = p1.substring(0, p1.lastIndexOf("/")+1);
        
        String p2 = cover_url.substring(cover_url.lastIndexOf("/"), cover_url.length());
        
        StringBuffer newUrl = new StringBuffer(p1);
        newUrl.append(type).append(p2);
        return newUrl.toString();
    }
    
    
    /**
     * Removes every colon and slash so a URL can serve as a flat file name; URLs that differ only
     * in those characters map to the same name.
     */
    public static String url2Path(String url){
        return url.replaceAll(":", "").replaceAll("/", "");
    }
    
    public static String formateUrl(String cover_url){
        
        while (cover_url.indexOf(" ")  > 0 ) {
            cover_url = cover_url.replace(" ", "%20");
        }

        String lang = Locale.getDefault().getLanguage();
        
        String params = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android",DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);

        // A URL that already has a query string gets the parameters after &, otherwise after ?.
        int res_index = cover_url.indexOf("?");
        
        if(-1 == res_index){
            cover_url += "?" + params;
        }else{
            cover_url += "&" + params;
        }
        return cover_url;
    }
    

}
