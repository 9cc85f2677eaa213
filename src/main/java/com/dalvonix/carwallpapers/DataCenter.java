/*
 * Fetches XML feeds over HTTP and turns them into app data with Android's pull parser.
 * getCategoryList returns a raw map whose "tags" entry lists section names in first-seen order and
 * whose "data" entry maps each name to its categories, always starting with a "My" section of
 * Favorites and History. GetImageList collects the thumbnail and full-picture URLs of
 * WallpaperBean objects, and LoadPageCount reads a short numeric reply. Both parsers keep one bean
 * open between an element's start and end tags and release the stream through closeQuietly in
 * finally.
 */
package com.dalvonix.carwallpapers;

import android.util.Xml;

import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.WallpaperBean;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.HttpUtils;
import com.dalvonix.carwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	/******************************
	 * 数据中心
	 ******************************/

	public static HashMap getCategoryList(String url) {
		// tags keeps the display order of sections, while data holds their lists; both go into the
		// returned map under "tags" and "data".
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

		// Without a usable url the map holds only the seeded My section.
		if (StringUtil.isNotNull(url)) {
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :" + s);
			InputStream is = null;
			try {
				XmlPullParser parser;
				int eventType;
				ArrayList<DalvonixCategory> beans = null;
				DalvonixCategory bean = null;

				is = HttpUtils.httpGet(s);

				// A null stream also leaves just the seeded section.
				if (is != null) {
					parser = Xml.newPullParser(); // 由android.util.Xml创建？pull解析器
					parser.setInput(is, "UTF-8"); // 设置xml数据输入，编码为utf-8
					eventType = parser.getEventType(); // 获得第一个事件类型

					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;

						case XmlPullParser.START_TAG:
							// Each picturesource element starts a new category, and its section
							// attribute picks the list the category joins when its end tag
							// arrives.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();

								String section = parser.getAttributeValue(
										null, "section");

								// Sections are created on first sight, so a feed with two
								// unsectioned sources followed by one with section Brands gives
								// tags My, Category, Brands.
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
										// 已经存在则不再添加
										beans = data.get("Category");
									}

								} else {

									// A repeated name reuses its list and adds no second tag; a
									// section named My joins Favorites and History.
									if (data.containsKey(section)) {
										// 已经存在则不再添加
										beans = data.get(section);
									} else {
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}

								bean.setSection(section);
							}

							// Child tags count only while a category is open; nextText reads the
							// element's text and leaves the parser on its end tag, which the next
							// call steps past.
							if (bean != null) {

								if ("title".equals(parser.getName())) {
									bean.setTitle(
											parser.nextText()
									);
								} else if ("description".equals(parser
										.getName())) {
									bean.setDescription(
											parser.nextText()
									);
								} else if ("query".equals(parser.getName())) {
									bean.setQuery(
											parser.nextText()
									);
								} else if ("provider".equals(parser.getName())) {
									bean.setProvider(
											parser.nextText()
									);
								} else if ("cover".equals(parser.getName())) {
									bean.setCover(
											parser.nextText()
									);
								} else if ("sourceurl".equals(parser.getName())) {
									bean.setSourceurl(
											parser.nextText()
									);
								} else if ("channelid".equals(parser.getName())) {
									bean.setChannelid(
											parser.nextText()
									);
								}
							}
							break;

						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// Clearing bean here means tags between two picturesource elements
								// are ignored.
								beans.add(bean);
								bean = null;
							}
							break;
						}
						eventType = parser.next();
					}
				}

			} catch (Exception e) {
				// Failures are only logged: categories closed before the error stay in the map,
				// while an unfinished one is dropped.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}

		return map;
	}

	/**
	 * Returns null when no stream comes back or a malformed URL, XML or I/O error is thrown, and
	 * an empty list when the document holds no picture element.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			XmlPullParser parser;
			int eventType;
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;

			is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			parser = Xml.newPullParser(); // 由android.util.Xml创建？pull解析器
			parser.setInput(is, "UTF-8"); // 设置xml数据输入，编码为utf-8
			eventType = parser.getEventType(); // 获得第一个事件类型

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event getEventType reports, so the list exists
					// before any picture is added.
					beans = new ArrayList<WallpaperBean>();
					break;

				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}

					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails are always rewritten with "s240". Full pictures use
							// DalvonixApp.DH, so a DH of 800 gives "s800".
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s" + 240);
						} else if ("fullpic".equals(parser.getName())) {
							bean.fullpic = StringUtil.reDoUrl(
									parser.nextText(), "s" + DalvonixApp.DH);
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
	 * Accepts null, since the stream may be missing, and ignores errors from close.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Only replies shorter than 10 characters are parsed, so a digit string has at most 9
		// digits and fits in an int. A short non-numeric reply, a null or a longer reply yields
		// 0.
		if (result != null && result.length() < 10) {
			try {
				// The length check counts whitespace before trim, so " 12\n" (length 4) is parsed
				// as 12.
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

}
