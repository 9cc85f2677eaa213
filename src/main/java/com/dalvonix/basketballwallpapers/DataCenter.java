/*
 * Fetches XML feeds over HTTP and turns them into in-memory models: getCategoryList builds a map
 * of categories keyed by section, GetImageList builds a list of wallpaper entries, and
 * LoadPageCount reads a plain number. Both XML methods walk the events of a pull parser. Each
 * creates a bean when its opening element starts, fills it from child elements read with nextText,
 * and appends it to a list when the matching closing element ends. In both XML methods,
 * closeQuietly closes the stream in a finally block.
 */
package com.dalvonix.basketballwallpapers;

import android.util.Xml;

import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.WallpaperBean;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	public DataCenter(){}
	 
	 /**
	  * Returns a raw map with two keys: "tags", the section names in the order first seen, and
	  * "data", mapping each section name to its category list. The "My" section, holding Favorites
	  * and History entries, is always present and first. An empty url, a null stream or a caught
	  * exception still yields this default map.
	  */
	 public static HashMap getCategoryList(String url){
		 ArrayList<String> tags = new ArrayList<String>();
		 tags.add("My");
		 HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>();
		 ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		 DalvonixCategory ac = new DalvonixCategory();
		 ac.setTitle("Favorites");
		 cate.add(ac);
		 DalvonixCategory ac2 = new DalvonixCategory();
		 ac2.setTitle("History");
		 cate.add(ac2);
		 data.put("My", cate);
		 HashMap map = new HashMap();
		 map.put("tags", tags);
		 map.put("data", data);
	     // The default content is built before this check, so a missing url skips only the network
	     // part.
	     if(StringUtil.isNotNull(url)){
         url = StringUtil.formateUrl(url);
		 AWLog.i("load url :" + url);
		 InputStream is = null;
		 try{
             is = HttpUtils.httpGet(url);
             if(is != null )
             {
             XmlPullParser parser = Xml.newPullParser();
             parser.setInput(is, "UTF-8");
             DalvonixCategory bean = null;
             ArrayList<DalvonixCategory> beans = null;
             int eventType = parser.getEventType();
             while (eventType != XmlPullParser.END_DOCUMENT) {
                 switch (eventType) {
                     case XmlPullParser.START_DOCUMENT:
                    break;
                     case XmlPullParser.START_TAG:
					   if("picturesource".equals(parser.getName())){
							bean = new DalvonixCategory();
							
						    // An element without a section attribute is filed under "Category".
						    // For example, two such elements followed by one with section="Teams"
						    // give the tags My, Category, Teams.
						    String section  = parser.getAttributeValue(null, "section");
						    if(section == null){
						    	// Only tags needs checking here, because "Category" is added to
						    	// tags and data together.
						    	if(!tags.contains("Category")){
						    	  tags.add("Category");
						    	  beans = new ArrayList<DalvonixCategory>(); 
					    		  data.put("Category", beans);
						    	}
						    	else
                                beans = data.get("Category");
						    }
						    else {
						    	if(data.containsKey(section)){
						    		beans = data.get(section);
						    	}
						    	else 
						    	{
						    		tags.add(section);
						    		beans = new ArrayList<DalvonixCategory>();
						    		data.put(section, beans);
						    	}
						    }
						     bean.setSection(section);
						}
					   // Child fields are read only while a picturesource element is open. bean is
					   // reset to null at its end, so matching elements outside one are ignored.
					   if(bean != null){
						if("title".equals(parser.getName())){
							String title =parser.nextText();
							bean.setTitle(title);
						}
						else if("description".equals(parser.getName())){
							String description = parser.nextText();
							bean.setDescription(description);
						}
						else if("query".equals(parser.getName())){
							String query  = parser.nextText();
							bean.setQuery(query);
						}
						else if("provider".equals(parser.getName())){
							String provider = parser.nextText();
							bean.setProvider(provider);
						}
						else if("cover".equals(parser.getName())){
							String cover = parser.nextText();
							bean.setCover(cover);
						}
						else if("sourceurl".equals(parser.getName())){
							String sourceurl  = parser.nextText();
							bean.setSourceurl(sourceurl);
						}
						else if("channelid".equals(parser.getName())){
							String channelid = parser.nextText();
							bean.setChannelid(channelid);
						}
					   }
					   break;
                     case XmlPullParser.END_TAG:
                      // The finished bean is appended to the list that was chosen when its start
                      // tag was read.
                      if("picturesource".equals(parser.getName())){
                    	beans.add(bean);
  						bean = null;
  					  }
                    break;
                 }
            
                 eventType = parser.next();
               }
             }
		 }
	 	catch(Exception ex){
	 		AWLog.e(ex.getMessage());
	 	}
	 	finally{
	 		closeQuietly(is);
	 	}
	     }  
		 return map;
	  }
	 
	 /**
	  * Returns null when the stream is null or when a MalformedURLException,
	  * XmlPullParserException or IOException is thrown, so callers must tell null apart from an
	  * empty list.
	  */
	 public static ArrayList<WallpaperBean> GetImageList(String url) {

		ArrayList<WallpaperBean> beans = null;
		InputStream is = null;
	    try {
	    	is = HttpUtils.httpGet(url);
	        if(is == null)
	          return null;
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setInput(is, "UTF-8");
	        WallpaperBean bean = null;
             int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the parser's first event, so the list exists before any
                    // picture element closes.
                    beans = new ArrayList<WallpaperBean>();
                    break;
                case XmlPullParser.START_TAG:
               
                    if ("picture".equals(parser.getName())) {
                    	bean = new WallpaperBean();
                    } 
                    if(bean != null){
                    if ("thumbnail".equals(parser.getName())) {
                        // Thumbnails are requested at size "s240". Full pictures use "s" followed
                        // by DalvonixApp.DH.
                        bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
                    } else if ("fullpic".equals(parser.getName())) {
                    	// reDoUrl receives a size token made of "s" followed by the value of
                    	// DalvonixApp.DH.
                    	bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s" + DalvonixApp.DH);
                    }
                  }
                    break;
                case XmlPullParser.END_TAG:
                    if ("picture".equals(parser.getName())) { 
                    	beans.add(bean);
  						bean = null;
   					  }
                    break;
                }
            
                eventType = parser.next();

            }
	     } catch (MalformedURLException e) {
	        return null;
	     } catch (XmlPullParserException e) {
	        return null;
	     } catch (IOException e) {
	        return null;
	    } finally {
	        closeQuietly(is);
	    }
	     return beans;
	 }

	 /**
	  * Close failures are swallowed, so a cleanup error cannot replace the caller's result or
	  * exception.
	  */
	 private static void closeQuietly(InputStream is) {
		 if (is != null) {
			 try {
				 is.close();
			 } catch (IOException e) {
			 }
		 }
	 }
	 /**
	  * Expects the response body to be a bare integer. A null body, a body of 10 or more
	  * characters, or non-numeric text gives 0; for example, " 12\n" is trimmed and parsed to 12.
	  */
	 public static int LoadPageCount(String createUrl) {
		 String result = HttpUtils.requestXML(createUrl);
		 AWLog.i("result:" + result);
		 int count =0;
		 if(result != null && result.length()<10){
			 try {
				 count = Integer.parseInt(result.trim());
			 } catch (NumberFormatException e) {
				 count = 0;
			 }
		 }
		return count;
	 }

}
