/*
 * Fetches XML feeds over HTTP and turns them into the data the wallpaper screens show: category
 * groups from getCategoryList, wallpaper entries from GetImageList, and a page count from
 * LoadPageCount. The three static methods share no state and can be called in any order. Each
 * walks a pull parser event by event, building a bean at an opening element and adding it to a
 * list at the matching closing element. Failures are swallowed, so callers get a fallback rather
 * than an exception: the built-in "My" group, null, or 0.
 */
package com.dalvonix.eminemwallpapers;

import android.util.Xml;

import com.dalvonix.eminemwallpapers.data.DalvonixCategory;
import com.dalvonix.eminemwallpapers.data.WallpaperBean;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	/**
	 * Returns a raw map with "tags", the tab names in order of first appearance, and "data",
	 * mapping each tag to its category list. For example, sources with no section, then section
	 * "Top", then no section give tags [My, Category, Top], with two entries under "Category".
	 */
	public static HashMap getCategoryList(String cate_url){
    	ArrayList<String> tags = new ArrayList<String>();
    	tags.add("My");
		HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac = new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);
    	HashMap result = new HashMap();
    	result.put("tags", tags);
    	result.put("data", data);
    	
    	// With an empty URL only the built-in "My" group with Favorites and History is returned.
    	if(StringUtil.isNotNull(cate_url)){
    		ArrayList<DalvonixCategory> beans = null;
    		DalvonixCategory bean = null;
    		String url = StringUtil.formateUrl(cate_url);
    		AWLog.i("load url :"+url);
    		// The result already holds the data map, so categories added before an exception stay
    		// in the returned result.
    		try{
    			InputStream is = HttpUtils.httpGet(url);
    			if(is!=null){
    				XmlPullParser parser = Xml.newPullParser();
    				parser.setInput(is, "UTF-8");
    				int eventCode = parser.getEventType();
    				while(eventCode != XmlPullParser.END_DOCUMENT){
    					switch(eventCode){
    					case XmlPullParser.START_DOCUMENT:
    						break;
    					case XmlPullParser.START_TAG:
    						// A source without a section attribute goes to the shared "Category"
    						// group; beans then points at the list the finished bean joins.
    						if("picturesource".equals(parser.getName())){
    							bean = new DalvonixCategory();
    			    			String section = parser.getAttributeValue(null, "section");
    			    			if(section == null){
    			    				if(!tags.contains("Category")){
    			    					tags.add("Category");
    			    					beans = new ArrayList<DalvonixCategory>();
    			    					data.put("Category", beans);
    			    				}else{
    			    					beans = data.get("Category");
    			    				}
    			    			}else{
    			    				if(data.containsKey(section)){
    			    					beans = data.get(section);
    			    				}else{
    			    					tags.add(section);
    			    					beans = new ArrayList<DalvonixCategory>();
    			    					data.put(section, beans);
    			    				}
    			    			}
    			    			bean.setSection(section);
    						}
    						
    						// Child elements are read only while a picturesource is open, so title
    						// and similar elements outside one are ignored.
    						if(bean!=null){
    							if("title".equals(parser.getName())){
    			    				// nextText moves the parser to the element's end tag, so the
    			    				// following next() call continues after it.
    			    				bean.setTitle(parser.nextText());
    			    			}else if("description".equals(parser.getName())){
    			    				bean.setDescription(parser.nextText());
    			    			}else if("query".equals(parser.getName())){
    			    				bean.setQuery(parser.nextText());
    			    			}else if("provider".equals(parser.getName())){
    			    				bean.setProvider(parser.nextText());
    			    			}else if("cover".equals(parser.getName())){
    			    				bean.setCover(parser.nextText());
    			    			}else if("sourceurl".equals(parser.getName())){
    			    				bean.setSourceurl(parser.nextText());
    			    			}else if("channelid".equals(parser.getName())){
    			    				bean.setChannelid(parser.nextText());
    			    			}
    						}
    						
    						break;
    					case XmlPullParser.END_TAG:
    						if("picturesource".equals(parser.getName())){
    							// beans is the list chosen when this picturesource opened.
    							beans.add(bean);
    							bean = null;
    			    		}
    						break;
    					default:
    						break;
    					}
    					eventCode = parser.next();
    				}
    			}
    		}catch(Exception e){
    			AWLog.e(e.getMessage());
    		}
    	}
    	
    	return result;
	}
	
	/**
	 * Returns null when the stream can't be opened or the XML or I/O fails.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if(is == null)
			{
				return null;
			}
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventCode = parser.getEventType();
			ArrayList<WallpaperBean> list = null;
			WallpaperBean bean = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					// A freshly set input reports START_DOCUMENT first, so the list exists before
					// any picture is added.
					list = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					
					if(bean!=null){
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails are passed through reDoUrl with "s240"; full pictures use
							// "s" followed by DalvonixApp.DH.
							bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
			    		}else if ("fullpic".equals(parser.getName())) {
			    			bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
			    		}
					}
					
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
		    			
		    			list.add(bean);
		    			bean = null;
		    		}
					
					break;
				}
				
				eventCode = parser.next();
			}
			
			return list;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed on every exit path, including the early returns.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public static int LoadPageCount(String createUrl) {

		// The reply body is expected to hold just the page number as text.
		String result = HttpUtils.requestXML(createUrl);
		
		AWLog.i("result:"+result);
		
		// Only replies under 10 characters are parsed, so at most nine digits reach parseInt and
		// fit an int; a null, longer or non-numeric reply counts as 0 pages.
		if(result!=null && result.length()<10){
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
	
}
