/*
 * Fetches XML feeds over HTTP and turns them into in-memory models: a grouped category list, a
 * list of wallpaper images, and a page count. The two XML readers share one pattern. A pull parser
 * creates a bean on each record's opening element and fills its fields from child elements read
 * with nextText. The bean is appended on the record's closing element and then cleared. Every
 * stream that is opened is closed in a finally block through closeQuietly. The methods keep no
 * shared state, so they can be called in any order.
 */
package com.dalvonix.snowwallpapers;

import android.util.Xml;

import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.WallpaperBean;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.HttpUtils;
import com.dalvonix.snowwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map with "tags" (section names in order) and "data" (section name to its
	 * categories). The "My" section with its Favorites and History entries is built before any
	 * fetch. Callers therefore still get it on a null url or a failed fetch, and records parsed
	 * before an error stay in the map.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac1 = new DalvonixCategory();
		ac1.setTitle("Favorites");
		cate.add(ac1);
		
		DalvonixCategory ac2 = new DalvonixCategory();
		ac2.setTitle("History");
		cate.add(ac2);
		data.put("My", cate);
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		
		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :"+url);
			InputStream is = null;
			try {
				ArrayList<DalvonixCategory> beans = null;
				DalvonixCategory bean = null;
				is = HttpUtils.httpGet(url);
				if (is != null) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:
							// A picturesource without a section attribute goes into "Category".
							// Any other section name is added to tags the first time it is seen,
							// so tags keep first-seen order: sections A, B, A give tags My, A, B.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null, "section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									}
									else {
										beans = data.get("Category");
									}
								}
								else {
									if (data.containsKey(section)) {
										beans = data.get(section);
									}
									else {
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}
								bean.setSection(section);
							} 
							// Child fields are read only while a record is open, and nextText
							// leaves the parser on that child's closing tag.
							if (bean != null) {
								if ("title".equals(parser.getName())) {
									bean.setTitle(parser.nextText());
								} else if ("description".equals(parser.getName())) {
									bean.setDescription(parser.nextText());
								} else if ("query".equals(parser.getName())) {
									bean.setQuery(parser.nextText());
								} else if ("provider".equals(parser.getName())) {
									bean.setProvider(parser.nextText());
								} else if ("cover".equals(parser.getName())) {
									bean.setCover(parser.nextText());
								} else if ("sourceurl".equals(parser.getName())) {
									bean.setSourceurl(parser.nextText());
								} else if ("channelid".equals(parser.getName())) {
									bean.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// beans still points at the list chosen when this record opened,
								// so the record lands in its own section.
								beans.add(bean);
								bean = null;
							}
							break;
						}

						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}

/**
 * Returns null when the stream is null or on a parse, IO or URL error. The list is created on
 * START_DOCUMENT, so a document without picture elements gives an empty list.
 */
public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:

					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean != null)
					{

						if ("thumbnail".equals(parser.getName())) {
							// The thumbnail text goes through StringUtil.reDoUrl with the fixed
							// token s240. fullpic instead gets "s" plus DalvonixApp.DH, e.g. s800
							// when DH is 800.
							bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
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

			return beans;
		} catch (MalformedURLException e) {
		
		} catch (XmlPullParserException e) {
		
			return null;
		} catch (IOException e) {
	
			return null;
		} finally {
			closeQuietly(is);
		}
		// Reached only after a MalformedURLException, whose handler does not return.
		return null;
	}



/**
 * Reads the response body as a bare integer. A null body, a body of 10 or more characters, or
 * non-numeric text gives 0. For example, " 12\n" has length 4, trims to "12" and returns 12.
 */
public static int LoadPageCount(String createUrl) {
	String result = HttpUtils.requestXML(createUrl);
	AWLog.i("result:"+result);
	if(result!=null&&result.length()<10)
	{
			try {
				int page = Integer.parseInt(result.trim());
				return page;
			} catch (NumberFormatException e) {
				return 0;
			}
	}
	else
	{
		return 0;
	}
	
	
}

	/**
	 * A failed close is ignored, so cleanup in a finally block never replaces the method's result.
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
