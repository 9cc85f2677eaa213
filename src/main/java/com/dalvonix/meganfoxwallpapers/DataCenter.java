/*
 * Builds the wallpaper category listing and picture lists by fetching XML over HTTP and
 * pull-parsing it, and reads a page count from a plain-text reply. getCategoryList always seeds a
 * "My" section holding Favorites and History entries before any network access, then adds the
 * sections found in the feed. It returns a raw map with the ordered section names under "tags" and
 * the section-to-categories map under "data". GetImageList turns each picture element into a
 * WallpaperBean with rewritten thumbnail and full-size URLs. Both parsers close their stream
 * through closeQuietly on every exit path.
 */
package com.dalvonix.meganfoxwallpapers;

import android.util.Xml;

import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.WallpaperBean;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.HttpUtils;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	/**
	 * get category list data: the section tags and the categories of each section
	 * @param url load url
	 * @return
	 */
	public static HashMap getCategoryList(String url) {
		// tags records section names in the order they are first met, which the HashMap under
		// "data" cannot keep.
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
		// When StringUtil.isNotNull rejects the url, only the built-in "My" section is returned,
		// but the map still carries both keys.
		if (!StringUtil.isNotNull(url)) {
			return map;
		}
		url = StringUtil.formateUrl(url);
		AWLog.i("load url :" + url);
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is != null) {
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setInput(is, "UTF-8");
				int eventType = xpp.getEventType();
				ArrayList<DalvonixCategory> datatmp = null;
				DalvonixCategory bean = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource starts a new category, and its section attribute
						// picks the list it joins. A missing attribute groups it under "Category",
						// which is created on first use. For example, a source with no section
						// followed by one with section "Top" gives tags [My, Category, Top].
						if ("picturesource".equals(xpp.getName())) {
							bean = new DalvonixCategory();
							String section = xpp.getAttributeValue(null,
									"section");
							if (section == null) {
								if (!tags.contains("Category")) {
									tags.add("Category");
									datatmp = new ArrayList<DalvonixCategory>();
									data.put("Category", datatmp);
								} else {
									datatmp = data.get("Category");
								}
							} else {
								if (data.containsKey(section)) {
									datatmp = data.get(section);
								} else {
									tags.add(section);
									datatmp = new ArrayList<DalvonixCategory>();
									data.put(section, datatmp);
								}
							}
							bean.setSection(section);
						}
						// Child tags are read only while inside a picturesource. nextText consumes
						// the text and leaves the parser on the child's end tag, and the following
						// next() steps past it.
						if (bean != null) {
							if ("title".equals(xpp.getName())) {
								bean.setTitle(xpp.nextText());
							} else if ("description".equals(xpp.getName())) {
								bean.setDescription(xpp.nextText());
							} else if ("query".equals(xpp.getName())) {
								bean.setQuery(xpp.nextText());
							} else if ("provider".equals(xpp.getName())) {
								bean.setProvider(xpp.nextText());
							} else if ("cover".equals(xpp.getName())) {
								bean.setCover(xpp.nextText());
							} else if ("sourceurl".equals(xpp.getName())) {
								bean.setSourceurl(xpp.nextText());
							} else if ("channelid".equals(xpp.getName())) {
								bean.setChannelid(xpp.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// A category is stored only when its closing tag arrives; clearing bean
						// afterwards makes child tags outside any source be ignored.
						if ("picturesource".equals(xpp.getName())) {
							datatmp.add(bean);
							bean = null;
						}
						break;
					}
					eventType = xpp.next();
				}
			}
		} catch (Exception ex) {
			AWLog.e(ex.getMessage());
		} finally {
			closeQuietly(is);
		}
		return map;
	}
	
	/**
	 * parse image entities
	 * @param url load url
	 * @return
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		// Returns null when no stream comes back or on URL, parse or IO errors; otherwise it
		// returns one bean per picture element.
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			} else {
				ArrayList<WallpaperBean> images = null;
				WallpaperBean cate = null;
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setInput(is, "UTF-8");
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the first event of a fresh parser, so the list exists
						// before any picture closes.
						images = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(xpp.getName())) {
							cate = new WallpaperBean();
						}
						// Tags outside a picture element are skipped.
						if (cate == null)
							break;
						if ("thumbnail".equals(xpp.getName())) {
							// Thumbnails always use the "s240" token, and full pictures use "s"
							// plus DalvonixApp.DH.
							cate.thumbnail = StringUtil.reDoUrl(xpp.nextText(),
									"s240");
						} else if ("fullpic".equals(xpp.getName())) {
							cate.fullpic = StringUtil.reDoUrl(xpp.nextText(),
									"s" + DalvonixApp.DH);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(xpp.getName())) {
							images.add(cate);
							cate = null;
						}
						break;
					}
					eventType = xpp.next();
				}
				// A document with no pictures yields an empty list, not null.
				return images;
			}
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			closeQuietly(is);
		}
		return null;
	}

	/**
	 * 得到指定分类的总页数
	 * 
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl) {
		// The reply is expected to be a bare number: "12\n" has length 3, is trimmed and returns
		// 12, while a null reply returns 0.
		String re = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + re);
		if (re != null) {
			String re_num = re.toString();
			// Only replies shorter than 10 characters are parsed, so at most 9 digits reach
			// parseInt and stay within int range. Non-numeric text gives 0.
			if (re_num.length() < 10) {
				try {
					return Integer.parseInt(re_num.trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			} else
				return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Skips null streams and swallows close errors, so the finally blocks that call it cannot
	 * throw.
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
