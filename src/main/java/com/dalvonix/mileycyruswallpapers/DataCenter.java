/*
 * Builds the app's browsing data from remote XML feeds and a plain-text count. getCategoryList
 * returns a map whose "tags" entry lists section names in first-seen order and whose "data" entry
 * maps each name to its categories; the map always starts with a "My" section holding Favorites
 * and History entries. GetImageList turns picture entries into WallpaperBean thumbnail and
 * full-size URLs, and LoadPageCount reads a short numeric body. Both XML methods fetch through
 * HttpUtils.httpGet, parse as UTF-8 with an XmlPullParser and close the stream in finally through
 * closeQuietly.
 */
package com.dalvonix.mileycyruswallpapers;

import android.util.Xml;

import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.WallpaperBean;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.HttpUtils;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	/**
	 * Sections parsed before an exception stay in the returned map, so callers can get a partly
	 * filled result rather than an error.
	 */
	public static HashMap getCategoryList(String requestUrl) {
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

		// When StringUtil.isNotNull rejects the URL, no request is made and only the seeded "My"
		// section is returned.
		if (StringUtil.isNotNull(requestUrl)) {
			String cacheurl = StringUtil.formateUrl(requestUrl);
			AWLog.i("load url :" + cacheurl);

			InputStream inStream = null;
			try {
				inStream = HttpUtils.httpGet(cacheurl);
				DalvonixCategory bean = null;
				ArrayList<DalvonixCategory> beans = null;
				// A null stream is not an error here: the map is returned with just the "My"
				// section.
				if (inStream != null) {
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inStream, "UTF-8");
					int eventType = xmlPullParser.getEventType();// 产生第一个事件
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						/**
						 * 获得开始标签的名称，判断是否有用，没用则循环得获得下一个
						 * 标签，如果有那么就获得他的属性或和该标签相对应的文本
						 */
						case XmlPullParser.START_TAG:
							// Each picturesource element opens a new bean and picks, at its start
							// tag, the list it joins at its end tag. With no section attribute it
							// goes to "Category". For example, the first section="Top" appends
							// "Top" to tags and creates its list, and later "Top" entries reuse
							// that list.
							if ("picturesource".equals(xmlPullParser.getName())) {
								bean = new DalvonixCategory();
								String section = xmlPullParser.getAttributeValue(
										null, "section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
										beans = data.get("Category");
									}

								} else {
									// The lookup uses data, not tags, so section="My" joins the
									// seeded Favorites and History list.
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
							// Child tags are read only while a bean is open, so matching tags
							// outside a picturesource are ignored. nextText consumes the text up
							// to the child's end tag before next() is called.
							if (bean != null) {
								if ("title".equals(xmlPullParser.getName())) {
									String t = xmlPullParser.nextText();
									bean.setTitle(t);
								} else if ("description".equals(xmlPullParser
										.getName())) {
									bean.setDescription(xmlPullParser.nextText());
								} else if ("query".equals(xmlPullParser
										.getName())) {
									bean.setQuery(xmlPullParser.nextText());
								} else if ("provider".equals(xmlPullParser
										.getName())) {
									bean.setProvider(xmlPullParser.nextText());
								} else if ("cover".equals(xmlPullParser
										.getName())) {
									bean.setCover(xmlPullParser.nextText());
								} else if ("sourceurl".equals(xmlPullParser
										.getName())) {
									bean.setSourceurl(xmlPullParser.nextText());
								} else if ("channelid".equals(xmlPullParser
										.getName())) {
									bean.setChannelid(xmlPullParser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Clearing bean after adding it keeps later stray child tags from
							// overwriting an entry that is already in the list.
							if ("picturesource".equals(xmlPullParser.getName())) {
								beans.add(bean);
								bean = null;
							}
							break;
						}// end switch
						eventType = xmlPullParser.next(); // 如果没有到文档的结尾处则会继续累加
					}
				}

			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(inStream);
			}
		}

		return map;
	}

	/**
	 * Returns pictures in document order, or null when the stream is null or any fetch or parse
	 * step fails. A document with no picture elements gives an empty list.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {

		InputStream inStream = null;
		try {

			inStream = HttpUtils.httpGet(url);
			if (inStream == null) {
				return null;
			}
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(inStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();// 产生第一个事件
			WallpaperBean bean = null;
			ArrayList<WallpaperBean> beans = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The parser's first event is START_DOCUMENT, so the list exists before any
					// END_TAG tries to add to it.
					beans = new ArrayList<WallpaperBean>();
					break;
				/**
				 * 获得开始标签的名称，判断是否有用，没用则循环得获得下一个 标签，如果有那么就获得他的属性或和该标签相对应的文本
				 */
				case XmlPullParser.START_TAG:
					try {
						if ("picture".equals(xmlPullParser.getName())) {
							bean = new WallpaperBean();
						}
						if (bean != null) {
							if ("thumbnail".equals(xmlPullParser.getName())) {

								String t = xmlPullParser.nextText();
								// Both URLs are passed through reDoUrl: the thumbnail with "s240",
								// the full picture with "s" plus DalvonixApp.DH.
								bean.thumbnail = StringUtil.reDoUrl(t, "s240");
							} else if ("fullpic".equals(xmlPullParser.getName())) {
								String t = xmlPullParser.nextText();
								// For example, a DalvonixApp.DH of 800 gives the size argument
								// "s800".
								bean.fullpic = StringUtil.reDoUrl(t, "s"
										+ DalvonixApp.DH);
							}
						}
					} catch (MalformedURLException e) {
						return null;
					} catch (XmlPullParserException e) {
						return null;
					} catch (IOException e) {
						return null;
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xmlPullParser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}// end switch
				// An error on any later event discards every picture collected so far and returns
				// null.
				try {
					eventType = xmlPullParser.next(); // 如果没有到文档的结尾处则会继续累加
				} catch (MalformedURLException e) {
					return null;
				} catch (XmlPullParserException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}
			return beans;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every exit, including the early returns inside the loop.
			closeQuietly(inStream);
		}
		return null;
	}

	/**
	 * 获取页面数
	 * */
	public static int LoadPageCount(String createUrl) {
		// The whole response body is fetched as one string and logged before the length check.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Only a body shorter than 10 characters is parsed, e.g. "42" gives 42. A null or longer
		// body gives 0, and so does a short non-numeric body.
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
	 * Close errors are swallowed so that cleanup in a finally block never replaces the caller's
	 * result or exception.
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
