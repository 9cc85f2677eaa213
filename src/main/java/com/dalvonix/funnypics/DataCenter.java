/*
 * Loads category groups and picture lists by fetching XML over HTTP and parsing it with a pull
 * parser, and reads a page count from a short text reply. getCategoryList returns a raw map with
 * "tags", the group names in order, and "data", which maps each group name to its categories. That
 * map is seeded with a "My" group holding Favorites and History before any fetch, so every return
 * path gives at least that group. GetImageList turns each picture element into a WallpaperBean
 * with resized thumbnail and full image URLs. It returns null on a null stream or a caught
 * failure.
 */
package com.dalvonix.funnypics;

import android.util.Xml;

import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.WallpaperBean;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.HttpUtils;
import com.dalvonix.funnypics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	/**
	 * 获取分类数据
	 */
	public static HashMap getCategoryList(String category_url){
		// The HashMap "data" keeps no order, so this list records group names in first-seen order,
		// with "My" always first.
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
		// Built before the fetch so that a failed check, a null stream or an exception still
		// returns the seeded "My" group.
		HashMap map= new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		
		if (StringUtil.isNotNull(category_url)) {
			String temUrl = StringUtil.formateUrl(category_url);
			AWLog.i("load url :" + temUrl);
			try {
				InputStream is = HttpUtils.httpGet(temUrl);
				if (is == null) {
					return map;
				}

				XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(is, "UTF-8");
				int evtType = xmlParser.getEventType();

				ArrayList<DalvonixCategory> temCateList = null;
				DalvonixCategory tab = null;

				while (evtType != XmlPullParser.END_DOCUMENT) {
					switch (evtType) {
					case XmlPullParser.START_TAG:
						// Each picturesource opens a new category, and its section attribute picks
						// the group. For example, sections "Funny", "Cats", "Funny" give tags My,
						// Funny, Cats, and both Funny entries share one list.
						if ("picturesource".equals(xmlParser.getName())) {
							tab = new DalvonixCategory();
							String temSection = xmlParser.getAttributeValue(null, "section");
							if (temSection == null) {
								// 没有section的归入"Category"分组，section本身保持为null
								if (!tags.contains("Category")) {
									tags.add("Category");
									temCateList = new ArrayList<DalvonixCategory>();
									data.put("Category", temCateList);
								} else {
									temCateList = data.get("Category");
								}
							} else {
								// A section named "My" or an existing "Category" matches the list
								// already in data, so it is appended to that list and adds no new
								// tag.
								if(data.containsKey(temSection)){
									temCateList = data.get(temSection);
								}else {
									tags.add(temSection);
									temCateList = new ArrayList<DalvonixCategory>();
									data.put(temSection, temCateList);
								}
							}
							tab.setSection(temSection);
						}

						// Child elements are read only inside an open picturesource. nextText
						// consumes the element's text and stops on its END_TAG, so the following
						// next() call continues after that element.
						if (tab != null) {
							if ("title".equals(xmlParser.getName())) {
								tab.setTitle(xmlParser.nextText());
							} else if ("description".equals(xmlParser.getName())) {
								tab.setDescription(xmlParser.nextText());
							} else if ("query".equals(xmlParser.getName())) {
								tab.setQuery(xmlParser.nextText());
							} else if ("provider".equals(xmlParser.getName())) {
								tab.setProvider(xmlParser.nextText());
							} else if ("cover".equals(xmlParser.getName())) {
								tab.setCover(xmlParser.nextText());
							} else if ("sourceurl".equals(xmlParser.getName())) {
								tab.setSourceurl(xmlParser.nextText());
							} else if("channelid".equals(xmlParser.getName())){
								tab.setChannelid(xmlParser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(xmlParser.getName())) {
							// A category joins its group only at its closing tag, so each group
							// keeps document order.
							temCateList.add(tab);
							tab = null;
						}
						break;
					}
					evtType = xmlParser.next();
				}
			} catch (Exception e) {
				// Any network or parse exception is only logged. Categories completed before the
				// failure stay in the map and are returned.
				AWLog.e(e.getMessage());
			}
		}		
		return map;
	}
	
	/**
	 * 获取图片数据 
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		// Declared outside the try so the finally block can close it on every path.
		InputStream is = null;
		try {

			is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			}

			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(is, "UTF-8");
			int evtType = xmlParser.getEventType();

			ArrayList<WallpaperBean> postList = null;
			WallpaperBean post = null;

			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// picture; a reply with no pictures gives an empty list, not null.
					postList = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(xmlParser.getName())) {
						post = new WallpaperBean();
					}
					if (post != null) {
						if ("thumbnail".equals(xmlParser.getName())) {
							// The thumbnail URL is passed through reDoUrl with the fixed token
							// "s240", and fullpic with "s" followed by DalvonixApp.DH.
							post.thumbnail = StringUtil.reDoUrl(
									xmlParser.nextText(), "s240");
						} else if ("fullpic".equals(xmlParser.getName())) {
							post.fullpic = StringUtil.reDoUrl(xmlParser.nextText(),
									"s" + DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xmlParser.getName())) {
						postList.add(post);
						post = null;
					}
					break;
				}
				evtType = xmlParser.next();
			}

			return postList;

		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 加载分页数据 
	 */
	public static int LoadPageCount(String PageUrl) {
		String result = HttpUtils.requestXML(PageUrl);
		AWLog.i("result:"+result);
		// A response shorter than 10 characters is taken as the page count. At most 9 digits
		// always fits in an int. A null, longer or non-numeric response gives 0.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
