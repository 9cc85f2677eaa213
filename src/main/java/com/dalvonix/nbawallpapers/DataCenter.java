/*
 * Fetches XML feeds over HTTP and turns them into in-memory structures: grouped category lists,
 * wallpaper entries with rewritten image URLs, and a page count read from a short text reply. Both
 * XML readers walk the pull-parser event stream the same way. A record's start tag opens a new
 * bean, its child tags fill fields through nextText, and the matching end tag appends the bean to
 * the current list and clears it. Every stream is closed in finally through closeQuietly.
 */
package com.dalvonix.nbawallpapers;

import android.util.Xml;

import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.WallpaperBean;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.HttpUtils;
import com.dalvonix.nbawallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map with "tags", the ordered section names, and "data", which maps each
	 * section name to its categories. "My" always holds Favorites and History, so a null URL or a
	 * failed download still yields that one section. A source without a section attribute goes
	 * under "Category". A section name is added to tags the first time it appears, so tag order
	 * follows the feed, e.g. My, Teams, Category.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>();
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
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :"+s);
			InputStream is = null;

			try {
				ArrayList<DalvonixCategory> beans = null;
				is = HttpUtils.httpGet(s);
				DalvonixCategory bean = null;

				if (is != null) {
					XmlPullParser parser = Xml.newPullParser(); 
					parser.setInput(is, "UTF-8");

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// There is no else here, so the picturesource tag itself also passes
							// through the child-tag checks below, which simply match nothing.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null, "section");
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
									}else{
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}
								// The stored section stays null for entries grouped under
								// "Category".
								bean.setSection(section);
							}if (bean != null) {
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
								// The bean goes into whichever list was selected when its start
								// tag was read.
								beans.add(bean);
								bean = null;
							}
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				// Failures are only logged, so sections and categories parsed before the error
				// stay in the returned map.
				AWLog.e(e.getMessage());

			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}

	/**
	 * Returns null when no stream comes back or on a malformed URL, XML or IO error; otherwise it
	 * returns the pictures in feed order.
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
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created on the start-of-document event, which the parser reports
					// before any tag.
					beans = new ArrayList<WallpaperBean>();
					break;

				case XmlPullParser.START_TAG:

					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails always get the fixed "s240" token. Only the full
							// picture's token depends on DalvonixApp.DH.
							bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The size token comes from DalvonixApp.DH, e.g. DH 800 gives "s800".
							bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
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
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Only replies shorter than 10 characters are parsed, after trimming, e.g. " 12\n" gives 12. A
	 * null reply, a longer reply or non-numeric text gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Errors on close are ignored because the data has already been read or abandoned.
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
