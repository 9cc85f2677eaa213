/*
 * Turns XML fetched over HTTP into app data: GetImageList builds a list of pictures,
 * getCategoryList builds section tags and their categories, and LoadPageCount reads a bare page
 * count. Both XML readers walk the document with a pull parser. They create one object per
 * element, add it when the element closes, and close the stream in a finally block through
 * closeQuietly.
 */
package com.dalvonix.christmasfatherpics;

import android.util.Xml;

import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.WallpaperBean;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns null when no stream is returned or on any URL, parse or IO error, otherwise the list
	 * of pictures, possibly empty. DalvonixApp.DH must already be set, since full pictures are
	 * sized "s" + DH, e.g. "s720".
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {

		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);

			if (is == null) {
				return null;
			}
			XmlPullParser ParserFP = Xml.newPullParser();
			ParserFP.setInput(is, "UTF-8");
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			// The first event is START_DOCUMENT, so the list is created before any tag is seen; it
			// stays empty if no picture element follows.
			int type = ParserFP.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(ParserFP.getName())) {
						bean = new WallpaperBean();
					}
					// Child tags outside a picture element are ignored because no bean is open.
					if (bean == null) {
						break;
					}
					if ("thumbnail".equals(ParserFP.getName())) {
						// nextText moves the parser to this element's end tag, so the next() call
						// below continues after it.
						bean.thumbnail = StringUtil.reDoUrl(
                                     ParserFP.nextText(), "s240");
                    } else if ("fullpic".equals(ParserFP.getName())) {
                    	bean.fullpic = StringUtil.reDoUrl(
                    			ParserFP.nextText(),
                                     "s" + DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(ParserFP.getName())) {
						// A bean is added only when its picture element closes; a picture without
						// a thumbnail or fullpic is still added with those fields unset.
						beans.add(bean);
						bean = null;
					}
					break;

				default:

					break;
				}
				type = ParserFP.next();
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
	 * Close errors are dropped so they cannot replace the caller's return value or exception.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns a raw map with "tags", the section names in order of first appearance, and "data",
	 * which maps each name to its categories. "My" always comes first and holds Favorites and
	 * History entries with only titles set. It is all that is returned when StringUtil.isNotNull
	 * rejects the URL, the fetch gives no stream or parsing fails at once.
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
			String loadurl = StringUtil.formateUrl(url);
			AWLog.i("load url :" + loadurl);
			InputStream is = null;
			try {
				is = HttpUtils.httpGet(loadurl);
				if (is != null) {
					XmlPullParser ParserFP = Xml.newPullParser();
					ParserFP.setInput(is, "UTF-8");
					DalvonixCategory bean = null;

					int type = ParserFP.getEventType();
					ArrayList<DalvonixCategory> beans = null;
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if ("picturesource".equals(ParserFP.getName())) {
								bean = new DalvonixCategory();
								String section = ParserFP.getAttributeValue(
										null, "section");
								// A source without a section attribute goes into a shared
								// "Category" group. For example, sources with no section, then
								// section A, then no section give the tags My, Category, A. A
								// source whose section is "My" joins the built-in My list.
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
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
							if (bean == null) {
								break;
							}

							if ("title".equals(ParserFP.getName())) {
								bean.setTitle(ParserFP.nextText());
							} else if ("description".equals(ParserFP.getName())) {
								bean.setDescription(ParserFP.nextText());
							} else if ("query".equals(ParserFP.getName())) {
								bean.setQuery(ParserFP.nextText());
							} else if ("provider".equals(ParserFP.getName())) {
								bean.setProvider(ParserFP.nextText());
							} else if ("cover".equals(ParserFP.getName())) {
								bean.setCover(ParserFP.nextText());
							} else if ("sourceurl".equals(ParserFP.getName())) {
								bean.setSourceurl(ParserFP.nextText());
							} else if ("channelid".equals(ParserFP.getName())) {
								bean.setChannelid(ParserFP.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(ParserFP.getName())) {
								beans.add(bean);
								bean = null;
							}
							break;

						default:

							break;
						}
						type = ParserFP.next();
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
	 * Only a reply shorter than 10 characters is parsed as the count; null or longer replies give
	 * 0, as does short non-numeric text.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// The length test is on the untrimmed text, so surrounding whitespace counts toward the
		// limit; "12\n" has length 3 and parses as 12.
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
