/*
 * Downloads XML feeds over HTTP and turns them into in-memory data for the app: a catalog of
 * categories grouped by section, a page count, and a list of wallpaper images. Both XML readers
 * open a stream with HttpUtils.httpGet, walk it with a pull parser, fill one object between an
 * item's start and end tags, and close the stream in a finally block. All methods are static and
 * share no state between calls.
 */
package com.dalvonix.catwallpapers;

import android.util.Xml;

import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.WallpaperBean;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.HttpUtils;
import com.dalvonix.catwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	

	/**
	 * Returns a raw map where "tags" is the ordered list of section names and "data" maps each
	 * section name to its categories. The "My" section with Favorites and History is built before
	 * any download, so it is returned even when the url check fails or the fetch or parse throws.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> sections = new ArrayList<String>();
		sections.add("My");

		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();

		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ap = new DalvonixCategory();
		ap.setTitle("Favorites");
		cate.add(ap);
		ap = new DalvonixCategory();
		ap.setTitle("History");
		cate.add(ap);
		data.put("My", cate);
		
		
		// The map holds the same sections and data objects, so sections added while parsing appear
		// in the returned map.
		HashMap map = new HashMap();
		map.put("tags", sections);
		map.put("data", data);
		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);

			InputStream live = null;
			try {

				live = HttpUtils.httpGet(url);
				if (live != null) {
					XmlPullParser xpp = Xml.newPullParser();
					xpp.setInput(live, "UTF-8");
					int eventType = xpp.getEventType();
					ArrayList<DalvonixCategory> tc = null;
					DalvonixCategory pw = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:

							// Each picturesource element starts a new category. Without a section
							// attribute it goes under "Category". For example, items with section
							// "Top", no section, then "Top" give tags [My, Top, Category], and Top
							// holds two items.
							if ("picturesource".equals(xpp.getName())) {
								// start of a new category item
								pw = new DalvonixCategory();

								String type = xpp.getAttributeValue(null,
										"section");
								if (type == null) {
									if (sections
											.contains("Category")) {
										tc = data.get("Category");
									} else {
										sections.add("Category");
										tc = new ArrayList<DalvonixCategory>();
										data.put("Category", tc);
									}
								} else if (data.containsKey(type)) {
									tc = data.get(type);
								} else {
									sections.add(type);
									tc = new ArrayList<DalvonixCategory>();
									data.put(type, tc);
								}

								// Items with no section attribute store null here, not "Category".
								pw.setSection(type);
							}
							// Child tags are read only while an item is open; tags outside a
							// picturesource are ignored, and nextText consumes the text up to the
							// child's end tag.
							if (pw != null) {
								if ("title".equals(xpp.getName())) {
									pw.setTitle(xpp.nextText());
								} else if ("description".equals(xpp
										.getName())) {
									pw.setDescription(xpp.nextText());
								} else if ("query".equals(xpp
										.getName())) {
									pw.setQuery(xpp.nextText());
								} else if ("provider".equals(xpp
										.getName())) {
									pw.setProvider(xpp.nextText());
								} else if ("cover".equals(xpp
										.getName())) {
									pw.setCover(xpp.nextText());
								} else if ("sourceurl".equals(xpp
										.getName())) {
									pw.setSourceurl(xpp.nextText());
								} else if ("channelid".equals(xpp
										.getName())) {
									pw.setChannelid(xpp.nextText());
								} 
							}

							break;
						case XmlPullParser.END_TAG:
							// The item is added only when its end tag arrives, then cleared so
							// stray child tags after it are ignored.
							if ("picturesource".equals(xpp.getName())) {
								tc.add(pw);
								pw = null;
							}

							break;
						}
						eventType = xpp.next();
					}

				}
			} catch (Exception e) {
				// Any failure is only logged; sections and items parsed before it stay in the
				// returned map.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(live);
			}
		}
		return map;
	}
	

	/**
	 * Fetches the body as text and parses it as an int. Only bodies under 10 characters are tried,
	 * and nine characters at most always fit in an int. A null, longer or non-numeric body gives
	 * 0; " 12\n" gives 12.
	 */
	public static int LoadPageCount(String uri){
		String result=HttpUtils.requestXML(uri);
		AWLog.i("result:"+result);
		if(result!=null&&result.length()<10)
		try {
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
		else
			return 0;
	}

	/**
	 * Returns null if no stream is obtained or on a URL, XML or IO failure; otherwise a list,
	 * empty when the feed has no picture elements.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		WallpaperBean pw = null;
		ArrayList<WallpaperBean> tc = null;
		InputStream is = null;
		try {
			
			is = HttpUtils.httpGet(url);
			if(is==null){
				return null;
			}
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the parser's first event, so the list exists before
						// any picture is added.
						tc = new ArrayList<WallpaperBean>();
						break;
	
					case XmlPullParser.START_TAG:
						if ("picture".equals(xpp.getName())) {
							pw = new WallpaperBean();
						}
	
						if (pw != null) {
							if ("thumbnail".equals(xpp.getName())) {
								// Thumbnails are rewritten with the fixed size token "s240".
								pw.thumbnail = StringUtil.reDoUrl(
										xpp.nextText(), "s240");
							} else if ("fullpic".equals(xpp.getName())) {
								// The size token is "s" followed by DalvonixApp.DH, e.g. DH 800
								// gives "s800". Thumbnails always use "s240".
								pw.fullpic = StringUtil.reDoUrl(xpp.nextText(),
										"s" + DalvonixApp.DH);
							}
						}
	
						break;
	
					case XmlPullParser.END_TAG:
						if ("picture".equals(xpp.getName())) {
							tc.add(pw);
							pw = null;
						}
						break;
					}
					eventType = xpp.next();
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

		return tc;
	}

	/**
	 * Errors from close are swallowed so they cannot replace the method's result or exception.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
