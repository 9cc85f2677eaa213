/*
 * Small string helpers for empty checks and for rewriting URLs.
 */
package com.dalvonix.funnycatwallpapers.util;

import com.dalvonix.funnycatwallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {

    public static boolean isNotNull(String input) {
        boolean flag = false;
        if (input == null) flag = false;
        else {  flag = !(input.equals(""));}
        return flag;
    }

    public static boolean isNull(String input) {
        return !isNotNull(input);
    }
    
    public static String reDoUrl(String url,String newSize){
        // Swaps the second-to-last path segment for newSize: "h/img/small/a.jpg" with "large"
        // gives base "h/img/", name "/a.jpg", result "h/img/large/a.jpg". The url needs at least
        // one slash.
        String base = url.substring(0, url.lastIndexOf("/"));
        base = base.substring(0,base.lastIndexOf("/")+1);
        String name = url.substring(url.lastIndexOf("/"), url.length());
        StringBuffer sb = new StringBuffer(base);
        sb.append(newSize).append(name);
        return sb.toString();
    }
    
    public static String url2Path(String url){
    	// Removes every colon and slash, giving one flat name.
    	return url.replaceAll(":", "").replaceAll("/", "");
    }
    
    public static String formateUrl(String url){
    	while (url.indexOf(" ")>0){
    		url = url.replace(" ", "%20");
    	}
		String lang = Locale.getDefault().getLanguage();
		String param = String.format("app=4P_%sA&v=%s&lang=%s&" +
				"deviceid=%s&adfree=%d&phonetype=android", 
				DalvonixApp.APPNAME,DalvonixApp.VERSION,lang,DalvonixApp.DEVICEID,0);
		// Appends the parameters with ? when the url has no query yet, otherwise with &; adfree is
		// always sent as 0.
		int res_index = url.indexOf("?");
		if(-1 == res_index){
			url = url+"?"+param;
		}else {
			url = url+"&"+param; 
		}
		return url;
    }
}
