/*
 * Fetches XML over HTTP and turns it into app data with a pull parser. getCategoryList groups
 * picture sources into named sections, GetImageList builds wallpapers with thumbnail and full-size
 * URLs, and LoadPageCount reads a short numeric reply. Both parsers keep one bean under
 * construction: they open it at its start tag, fill it from child elements through nextText, and
 * add it to a list at the matching end tag. Streams are closed through closeQuietly in finally
 * blocks.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.util.Xml;

import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.WallpaperBean;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map in which "tags" is the ordered list of section names and "data" maps each
	 * name to its categories. A built-in "My" section holding Favorites and History always comes
	 * first. The map is returned even when url is null, the fetch gives nothing or parsing throws,
	 * and in that case it keeps whatever sections were parsed before the error.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		DalvonixCategory ac2 = new DalvonixCategory();
		ac2.setTitle("History");
		cate.add(ac2);

		data.put("My", cate);

		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);

		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			InputStream is = null;
			try {
				is = HttpUtils.httpGet(url);
				ArrayList<DalvonixCategory> beans = null;
				if (is != null) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					int eventType = parser.getEventType();
					DalvonixCategory bean = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// A source with no section attribute goes into a shared "Category"
							// section. A source with a section reuses that section's list or
							// appends a new tag, so tags keep first-seen order: sections A, B, A
							// give My, A, B. A section named "My" joins the built-in list.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String sec = parser.getAttributeValue(null,
										"section");
								if (sec == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
										beans = data.get("Category");
									}

								} else {
									if (data.containsKey(sec)) {
										beans = data.get(sec);
									} else {
										tags.add(sec);
										beans = new ArrayList<DalvonixCategory>();
										data.put(sec, beans);
									}
								}
								bean.setSection(sec);
							}
							// Child fields are set only while a source is open. nextText consumes
							// the element's text and moves to its end tag, so the END_TAG case
							// never sees those child tags.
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
								} else if ("channelid".equals(parser.getName())) {
									bean.setChannelid(parser.nextText());
								}
							}

							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// The finished source goes into the list chosen at its start tag.
								beans.add(bean);
								bean = null;
							}

							break;
						}
						eventType = parser.next();
					}
					return map;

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
	 * Returns null when the stream is null or when parsing fails with an XML or IO error.
	 * Otherwise it returns a list, which is created on START_DOCUMENT, the parser's first event,
	 * and is empty if no picture elements appear.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is == null)
				return null;

			ArrayList<WallpaperBean> beans = null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			WallpaperBean bean = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();

					}
					if (bean != null) {
						if ("thumbnail".equals(parser.getName())) {
							// The thumbnail is passed "s240" and the full picture gets "s" plus
							// DH, which is "s720" for the larger size, so DH should be set before
							// parsing.
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName()))
							bean.fullpic = StringUtil.reDoUrl(
									parser.nextText(), "s" + DalvonixApp.DH);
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
		// Reached only after a MalformedURLException, whose catch block is empty.
		return null;
	}

	/**
	 * Errors while closing are swallowed so they cannot replace the caller's result.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static int LoadPageCount(String url) {
		// A null reply also gives 0, and trim lets a reply such as "12" followed by a newline
		// parse to 12.
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:" + result);
		// Only a reply shorter than 10 characters is treated as a page count; anything else yields
		// 0, as does short non-numeric text.
		if (result != null && result.length() < 10) {
			try {
				int tp = Integer.parseInt(result.trim());

				return tp;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

}
