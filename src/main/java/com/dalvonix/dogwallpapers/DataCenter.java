/*
 * Fetches XML feeds over HTTP and turns them into app data with an XmlPullParser: a category list
 * grouped by section, a list of wallpaper picture URLs, and a page count read from a plain-text
 * reply. Every method is static and keeps no state between calls. The two XML methods open their
 * own stream and close it in a finally block through closeQuietly, so a failed parse still
 * releases the connection.
 */
package com.dalvonix.dogwallpapers;

import android.util.Xml;

import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.WallpaperBean;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.HttpUtils;
import com.dalvonix.dogwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map with "tags", the section names in order of first appearance, and "data",
	 * which maps each section name to its categories. The "My" section with Favorites and History
	 * is always present, so a null or blank url or a failed request still yields those. For
	 * example, a picturesource without a section attribute goes under "Category", while
	 * section="Top" appends "Top" after "My". Categories parsed before an exception are kept.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		DalvonixCategory ac1 = new DalvonixCategory();
		ac1.setTitle("History");
		cate.add(ac1);
		data.put("My", cate);
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);

		if (StringUtil.isNotNull(url)) {
			String fullURL = StringUtil.formateUrl(url);
			AWLog.i("load url :" + fullURL);
		
			InputStream inputStream = null;
			try {
				inputStream = HttpUtils.httpGet(fullURL);
				if (inputStream != null) {

					XmlPullParser parser = Xml.newPullParser();
					// 获得返回的数据输入流，并设置XmlPullParser的输入流信息
					parser.setInput(inputStream, "UTF-8");

					ArrayList<DalvonixCategory> beans = null;
					DalvonixCategory bean = null;
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							// Each picturesource opens a new category and chooses its target list,
							// creating the list and tag the first time a section is seen.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null,
										"section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									}else{
										beans = data.get("Category");
									}
								} else {
									if (data.containsKey(section)) {
										beans = data.get(section);
									} else {
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}
								bean.setSection(section);
							}
							// A non-null bean means the parser is inside a picturesource. nextText
							// reads the child's text and moves past its end tag.
							if (bean != null) {
								if ("title".equals(parser.getName())) {
									bean.setTitle(parser.nextText());
								} else if ("description".equals(parser
										.getName())) {
									bean.setDescription(parser.nextText());
								} else if ("query".equals(parser.getName())) {
									bean.setQuery(parser.nextText());
								} else if ("provider".equals(parser.getName())) {
									bean.setProvider(parser.nextText());
								} else if ("cover".equals(parser.getName())) {
									bean.setCover(parser.nextText());
								} else if ("sourceurl".equals(parser.getName())) {
									bean.setSourceurl(parser.nextText());
								}else if ("channelid".equals(parser
										.getName())) {
									bean.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// A category is added only when its closing tag arrives, so a
								// source cut off before it is dropped.
								beans.add(bean);
								bean = null;
							}
							break;
						case XmlPullParser.START_DOCUMENT:
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				// Any failure is only logged, and the partly filled map is still returned below.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(inputStream);
			}
		}
		
		return map;
	}
	
	/**
	 * Returns null when no stream comes back or on a malformed URL, parse or I/O error. Otherwise
	 * it returns the list of pictures, which may be empty.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream inputStream = null;
		try {
			inputStream = HttpUtils.httpGet(url);
			if (null == inputStream) {
				return null;
			}

			XmlPullParser parser = Xml.newPullParser();
			// 获得返回的数据输入流，并设置XmlPullParser的输入流信息
			parser.setInput(inputStream, "UTF-8");

			ArrayList<WallpaperBean> pictures = null;
			WallpaperBean bean = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// picture end tag is added to it.
					pictures = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails get the fixed "s240" argument; full pictures get "s" plus
							// DalvonixApp.DH.
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							bean.fullpic = StringUtil.reDoUrl(
									parser.nextText(), "s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						pictures.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return pictures;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(inputStream);
		}
		// Reached only after a MalformedURLException, because that catch block is empty.
		return null;
	}
	
	/**
	 * Close errors are swallowed so that a finally block cannot throw over the method's result.
	 */
	private static void closeQuietly(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static int LoadPageCount(String createUrl){
		int count = 0;
		// The server replies with the count as text. For example, " 12 " gives 12, and "abc" fails
		// parsing and gives 0.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Under 10 characters means at most 9 digits, which fits an int. A null, blank or longer
		// reply gives 0.
		if(result!=null&&result.trim().length()>0&&result.trim().length()<10){
			try {
				count = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
		}
		return count;
	}
}
