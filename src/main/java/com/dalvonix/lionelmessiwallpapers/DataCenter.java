/*
 * Fetches XML feeds over HTTP and turns them into wallpaper data: a sectioned category map, a list
 * of wallpaper entries with size-rewritten image URLs, and a page count read from a plain-text
 * reply. Both XML methods read the stream with an Android pull parser. Each creates one bean per
 * enclosing element, and child elements fill its fields. Both close the stream in a finally block
 * through closeQuietly. The category loader logs failures and returns what it parsed so far, while
 * the image loader returns null on a missing stream or a parse or I/O error.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.util.Xml;

import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.WallpaperBean;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Network and XML related Services
 */

public class DataCenter {

	/**
	 * 获取分类
	 * 
	 * @param sourceUrl
	 * @return
	 */
	public static HashMap getCategoryList(String sourceUrl) {
		// The result holds "tags", the section names in first-seen order, and "data", mapping each
		// name to its categories. "My" with Favorites and History is seeded first, so it is
		// present even when the URL is rejected or the download fails.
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
		// A URL rejected by StringUtil.isNotNull returns only the seeded My section, with no
		// network call.
		if (!StringUtil.isNotNull(sourceUrl))
			return map;

		String url = StringUtil.formateUrl(sourceUrl);

		AWLog.i("load url :" + url);
		InputStream inputStream = null;
		try {
			inputStream = HttpUtils.httpGet(url);
			if (inputStream != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");

				int eventType = parser.getEventType();
				// The bean is non-null only between a picturesource start and end tag, so the
				// check below ignores child tags found elsewhere.
				DalvonixCategory bean = null;
				ArrayList<DalvonixCategory> d = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String tag = parser.getAttributeValue(null,
									"section");
							// With no section attribute the entry joins a shared "Category" list
							// created on first use. Example: sections absent, "Wide", absent give
							// tags [My, Category, Wide], with two entries under Category.
							if (tag == null) {
								if (!tags.contains("Category")) {
									tags.add("Category");
									d = new ArrayList<DalvonixCategory>();
									data.put("Category", d);
								} else {
									d = data.get("Category");
								}
							}else{
								// A named section reuses an existing list, including the seeded
								// "My", so it never adds a duplicate tag.
								if(data.containsKey(tag)){
									d = data.get(tag);
								}else{
									tags.add(tag);
									d = new ArrayList<DalvonixCategory>();
									data.put(tag, d);
								}
							}
							
							bean.setSection(tag);
						}
						if (bean == null)
							break;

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

						break;
					case XmlPullParser.END_TAG:
						// </picturesource>
						if ("picturesource".equals(parser.getName())) {
							// Entries are added only at their end tag, so one cut off by a parse
							// error is dropped.
							d.add(bean);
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
			closeQuietly(inputStream);
		}

		return map;

	}

	/**
	 * 获取图片列表
	 * 
	 * @param url
	 * @return
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		ArrayList<WallpaperBean> beans = null;
		WallpaperBean b = null;
		InputStream inputStream = null;
		try {
			inputStream = HttpUtils.httpGet(url);
			if (inputStream == null)
				return null;

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event, so the list exists once parsing starts; a
					// feed with no picture elements gives an empty list, not null.
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					// <picture>
					if ("picture".equals(parser.getName())) {
						b = new WallpaperBean();
					}

					if (b == null)
						break;

					if ("thumbnail".equals(parser.getName())) {
						// Thumbnails are rewritten with "s240", full pictures with "s" followed by
						// DalvonixApp.DH.
						b.thumbnail = StringUtil.reDoUrl(parser.nextText(),
								"s240");
					} else if ("fullpic".equals(parser.getName())) {
						b.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"
								+ DalvonixApp.DH);
					}

					break;
				case XmlPullParser.END_TAG:
					// </picture>
					if ("picture".equals(parser.getName())) {
						beans.add(b);
						b = null;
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
			closeQuietly(inputStream);
		}

		return beans;

	}

	public static int LoadPageCount(String url) {
		int pageCount = 0;
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
		// A null reply or one of 10 or more characters gives 0. Shorter replies go to
		// Integer.parseInt, and non-numeric text gives 0 too.
		if(result!=null && result.length()<10){
			try {
				pageCount = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pageCount = 0;
			}
		}
		return pageCount;
	}

	/**
	 * Close failures are swallowed so cleanup in finally never replaces the caller's result or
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
}
