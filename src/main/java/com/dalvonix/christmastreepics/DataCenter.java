/*
 * Downloads XML feeds over HTTP and turns them into app data: a tabbed category map, a list of
 * wallpaper pictures, and a page count. Both parsers walk the stream with an XmlPullParser. Each
 * creates an object at the opening element, fills it from the child elements through nextText, and
 * adds it to the current list at the closing element. Every stream opened through
 * HttpUtils.httpGet is closed in a finally block through closeQuietly. On a caught failure,
 * getCategoryList keeps whatever it built before the failure, while GetImageList returns null.
 */
package com.dalvonix.christmastreepics;

import android.util.Xml;

import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.WallpaperBean;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map with two entries: "tags", the tab names in insertion order, and "data",
	 * mapping each tag to its list of categories. The fixed "My" tab with Favorites and History is
	 * built first, so it is present and first even when url is null or the download fails.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac = new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);

		if (StringUtil.isNotNull(url)) {
			
			String load_url = StringUtil.formateUrl(url);
			AWLog.i("load url :"+load_url);
			InputStream is = null;
			try {
				is = HttpUtils.httpGet(load_url);
				DalvonixCategory eventInfo = null;
				ArrayList<DalvonixCategory> events = null;
				if (is != null) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Each picturesource starts a new category, and its section attribute
							// picks the tab. The first source without a section creates a shared
							// "Category" tab. Example: sources with section absent, "Trees",
							// absent yield tags My, Category, Trees, with two entries under
							// Category. A section equal to an existing key, such as "My", joins
							// that list.
							if ("picturesource".equals(parser.getName())) {
								eventInfo = new DalvonixCategory();
								String section = parser.getAttributeValue(null,
										"section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										events = new ArrayList<DalvonixCategory>();
										data.put("Category", events);
									} else {
										events = data.get("Category");
									}
								} else {
									if (data.containsKey(section)) {
										events = data.get(section);
									} else {
										tags.add(section);
										events = new ArrayList<DalvonixCategory>();
										data.put(section, events);
									}
								}
								eventInfo.setSection(section);
							}
							// Child elements are read only while a picturesource is open. nextText
							// consumes the element's text and moves to its end tag, so that end
							// tag never reaches the switch.
							if (eventInfo != null) {

								if ("title".equals(parser.getName())) {

									eventInfo.setTitle(parser.nextText());

								} else if ("description".equals(parser.getName())) {

									eventInfo.setDescription(parser.nextText());

								} else if ("query".equals(parser.getName())) {

									eventInfo.setQuery(parser.nextText());

								} else if ("provider".equals(parser.getName())) {

									eventInfo.setProvider(parser.nextText());

								} else if ("cover".equals(parser.getName())) {

									eventInfo.setCover(parser.nextText());

								} else if ("sourceurl".equals(parser.getName())) {

									eventInfo.setSourceurl(parser.nextText());

								} else if ("channelid".equals(parser
										.getName())) {

									eventInfo.setChannelid(parser.nextText());

								}

							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {

								// events is the list chosen at the matching start tag, so the
								// category is appended to its section's tab in document order.
								events.add(eventInfo);
								eventInfo = null;
							}
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				// Any exception ends parsing but keeps the categories already added, so a partial
				// map is returned.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}
	
	/**
	 * Returns the feed's pictures in document order. It returns null when no stream comes back or
	 * when a caught URL, parse or I/O exception occurs. Other runtime exceptions propagate after
	 * the stream is closed.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url){
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if(is==null){
				return null;
			}
			WallpaperBean imageInfo = null;
			ArrayList<WallpaperBean> events = null;
			XmlPullParser parser;
		
				parser = Xml.newPullParser();
			
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the parser's first event, so the list exists before
						// any picture end tag adds to it, and a feed with no pictures gives an
						// empty list.
						events = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							imageInfo = new WallpaperBean();
						}
						if (imageInfo != null) {							
							if ("thumbnail".equals(parser.getName())) {
								// Thumbnails are requested at "s240"; full pictures use "s"
								// followed by DalvonixApp.DH.
								imageInfo.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
							}
							if ("fullpic".equals(parser.getName())) {
								imageInfo.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						
						if ("picture".equals(parser.getName())) {
							events.add(imageInfo);
							imageInfo = null;
						}
						break;
				}
				
				eventType = parser.next();
			}
			
			return events;
		} catch (MalformedURLException e) {
		
		} catch (XmlPullParserException e) {
		
		} catch (IOException e) {
			
		} finally {
			closeQuietly(is);
		}
	
		return null;
	}
	
	/**
	 * Ignores close errors, so they cannot replace the caller's result or the exception it is
	 * already handling.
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
	 * The length check runs before trim, so surrounding whitespace counts toward the limit; for
	 * example " 12\n" has length 4 and gives 12.
	 */
	public static int LoadPageCount(String createUrl){
		 String result = HttpUtils.requestXML(createUrl);
		 AWLog.i("result:"+result);
		 // Fewer than 10 characters always fits an int, since 999999999 is the largest possible
		 // value. Null, longer or non-numeric text gives 0.
		 if(result!=null && result.length()<10){			 
			 try {
				 return Integer.parseInt(result.trim());
			 } catch (NumberFormatException e) {
				 return 0;
			 }
		 }else{
			 return 0;
		 }
	}
}
