/*
 * Fetches XML over HTTP through HttpUtils and turns it into app data with an XmlPullParser: a list
 * of pictures, a map of category groups, and a page count. The methods share no state, and each
 * opens its own stream and parser. GetImageList returns null on a missing stream or a parse or IO
 * error. getCategoryList always returns its map, with the built-in "My" group present even when
 * the fetch fails.
 */
package com.dalvonix.funnyquotespics;

import android.util.Xml;

import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.WallpaperBean;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Walks the parser's event stream. A picture start tag opens a new bean, the thumbnail and
	 * fullpic child tags fill it, and the matching end tag appends it to the list. A document with
	 * no picture elements yields an empty list.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream in = null;
		try {
			XmlPullParser parser = null;
			in = HttpUtils.httpGet(url);
			if (in == null) {
				return null;
			}
			parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			ArrayList<WallpaperBean> localList = null;
			WallpaperBean ci=null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					localList = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						ci = new WallpaperBean();
					}
					// Tags outside a picture element are skipped, because ci stays null until a
					// picture start tag and is reset to null after its end tag.
					if (ci == null) {
						break;
					}
					if ("thumbnail".equals(parser.getName())) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() call at the loop's end moves past the element.
						String str = parser.nextText();
						ci.thumbnail = StringUtil.reDoUrl(str,"s240");
					} else if ("fullpic".equals(parser.getName())) {
						String str = parser.nextText();
						// The full picture gets "s" joined with DalvonixApp.DH, so a DH of 800
						// passes "s800", while the thumbnail always passes "s240".
						ci.fullpic = StringUtil.reDoUrl(str,"s"+DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						localList.add(ci);
						ci = null;
					}
					break;
				}
				type = parser.next();
			}
			return localList;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Closing in finally releases the stream on every exit path, including the returns
			// inside the catch blocks; a failure to close is ignored.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * The result holds "tags", the section names in first-seen order, and "data", each section
	 * name mapped to its category list. "My" always comes first and holds the Favorites and
	 * History entries. It is returned unchanged if the url is empty or the fetch fails.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory favorites = new DalvonixCategory();
		favorites.setTitle("Favorites");
		cate.add(favorites);
		DalvonixCategory history = new DalvonixCategory();
		history.setTitle("History");
		cate.add(history);
		data.put("My", cate);
		HashMap result = new HashMap<String, Object>();
		result.put("tags", tags);
		result.put("data", data);

		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :"+url);
			try {
				InputStream in = HttpUtils.httpGet(url);
				if (in != null) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					int type = parser.getEventType();
					ArrayList<DalvonixCategory> localList = null;
					DalvonixCategory ci = null;
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Without a section attribute the entry goes to a "Category" list
							// created on first use. A named section reuses its list or appends a
							// new tag, so sections A, B, A give tags My, A, B. A section named
							// "My" adds to the built-in list, because data already holds that key.
							if ("picturesource".equals(parser.getName())) {
								ci = new DalvonixCategory();
								String group = parser.getAttributeValue(null,
										"section");
								if (group == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										localList = new ArrayList<DalvonixCategory>();
										data.put("Category", localList);
									} else {
										localList = data.get("Category");

									}
								} else {
									if (data.containsKey(group)) {
										localList = data.get(group);
									} else {
										tags.add(group);
										localList = new ArrayList<DalvonixCategory>();
										data.put(group, localList);
									}
								}
								ci.setSection(group);
							}
							if (ci == null) {
								break;
							}
							if ("title".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setTitle(str);
							} else if ("description".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setDescription(str);
							} else if ("query".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setQuery(str);
							} else if ("provider".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setProvider(str);
							} else if ("cover".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setCover(str);
							} else if ("sourceurl".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setSourceurl(str);
							} else if ("channelid".equals(parser.getName())) {
								String str = parser.nextText();
								ci.setChannelid(str);
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// localList is the list chosen at this element's start tag, so
								// each entry lands in its own section.
								localList.add(ci);
								ci = null;
							}
							break;
						}
						type = parser.next();
					}
				}
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			}
		}
		return result;
	}
	 public static int LoadPageCount(String createUrl) {
		 String pagexml = HttpUtils.requestXML(createUrl);
      	AWLog.i("result:"+pagexml);
     	// Only a non-null reply under 10 characters is parsed, so a positive count has at most 9
     	// digits and fits in an int, which holds up to 2147483647. A null, longer or non-numeric reply gives 0.
     	if (pagexml!=null&&pagexml.length()<10) {
     		try {
     			// trim runs after the length check, so surrounding whitespace counts toward the
     			// 10-character limit.
     			return Integer.parseInt(pagexml.trim());
     		} catch (NumberFormatException e) {
     			return 0;
     		}
     	}else{
     		return 0;
     	}
	}
}
