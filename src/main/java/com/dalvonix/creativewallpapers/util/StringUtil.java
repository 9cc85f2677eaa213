/*
 * Small string helpers: emptiness checks, plus URL rewriting that swaps the size folder of an
 * image address, flattens an address into a file name, and appends the app's query parameters.
 */
package com.dalvonix.creativewallpapers.util;

import com.dalvonix.creativewallpapers.DalvonixApp;

import java.util.Locale;

public class StringUtil {
  
  public static boolean isNotNull(String str){
    // Only null and "" count as null; a string of spaces counts as not null.
    return null==str?false:(!str.equals(""));
  }
  
  public static boolean isNull(String str){
    return !isNotNull(str);
  }
  
  public static String reDoUrl(String url , String newSize){
    String before = url.substring(0, url.lastIndexOf("/"));
    before = before.substring(0, before.lastIndexOf("/")+1);
    String after = url.substring(url.lastIndexOf("/"), url.length());
    StringBuffer sb = new StringBuffer(before);
    sb.append(newSize).append(after);
    return sb.toString();
  }
  
  public static String url2Path(String url){
    return url.replaceAll(":", "").replaceAll("/", "");
  }
  public static String formateUrl(String url){
    while(url.indexOf(" ")>0){
      url = url.replace(" ", "%20");
    }
    String language = Locale.getDefault().getLanguage();
    // adfree is always sent as 0; app name, version and device id are read from DalvonixApp's
    // static fields.
    String p = String.format("app=4P_%sA&v=%s&lang=%s&deviceid=%s&adfree=%d&phonetype=android", DalvonixApp.APPNAME,DalvonixApp.VERSION,language,DalvonixApp.DEVICEID,0);
    int res_index = url.indexOf("?");
    // Adds ? when the URL has no query yet, otherwise &, so existing parameters are kept.
    if(-1==res_index){
      url = url+"?"+p;
    }else{
      url = url+"&"+p;
    }

    return url;
  }

}
