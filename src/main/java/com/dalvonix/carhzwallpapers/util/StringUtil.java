/*
 * Static string helpers: null-or-empty checks, swapping the size segment of ggpht image URLs,
 * flattening a URL into a key, and preparing a request URL.
 */
package com.dalvonix.carhzwallpapers.util;

import com.dalvonix.carhzwallpapers.DalvonixApp;

public class StringUtil {

    public static boolean isNotNull(String str){
        if(str == null){
            return false;
        }else if(str.equals("")){
            return false;
        }
        return true;
    }

    public static boolean isNull(String str){
      return  !isNotNull(str);
    }
    
    /**
     * url must be non-null. For "ggpht/a/s200/p.jpg" and "s400", the segment before the file name
     * is replaced, giving "ggpht/a/s400/p.jpg".
     */
    public static String reDoUrl(String url, String newSize){
        if (!url.contains("ggpht")) {//googleimage
            return url;
        }
        
        String path = url.substring(0, url.lastIndexOf("/"));
        path = path.substring(0, path.lastIndexOf("/") + 1);
        String fileName = url.substring(url.lastIndexOf("/"), url.length());

        StringBuffer sb = new StringBuffer(path);
        sb.append(newSize).append(fileName);

        return sb.toString();
    }

	/**
	 * Removes every ':' and '/', so "a:/b/c" becomes "abc".
	 */
	public static String url2Path(String key) {
		key = key.replaceAll(":", "");
        key = key.replaceAll("/", "");
		return key;
	}
	
	/**
	 * Spaces become %20, then DalvonixApp.WE_NEED is appended after '?', or after '&' when a query
	 * already exists.
	 */
	public static String formateUrl(String url){
	    // escape spaces
        while(url.indexOf(" ") > 0){
            url = url.replace(" ", "%20");
        }
        
        // append the required query parameters
        int res_index = url.indexOf("?");
        if(-1 == res_index){
            url = url + "?" + DalvonixApp.WE_NEED;
        }else{
            url = url + "&" + DalvonixApp.WE_NEED;
        }
        
        return url;
	}
    
}
