/*
 * Fetches XML feeds over HTTP through HttpUtils and turns them into app data with an Android pull
 * parser: grouped wallpaper categories, lists of wallpaper pictures, and a page count read from a
 * short text reply. Each static method is independent and opens its own request on every call.
 * getCategoryList fills its result with the local "My" group before any network work, so callers
 * get that group even when the URL is empty or the download fails. Errors are logged or turned
 * into null or 0 instead of being thrown.
 */
package com.dalvonix.justinbieberwallpapers;

import android.util.Xml;

import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.WallpaperBean;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw map with two keys: "tags", the group names in first-seen order, and "data",
	 * mapping each group name to its categories. The section attribute of each picturesource
	 * element picks the group, and elements without one go under "Category", which is added the
	 * first time it is needed. Example: sections null, Pop, null give tags My, Category, Pop, with
	 * two entries under Category.
	 */
	public static HashMap getCategoryList(String url) {
		// build tags
		ArrayList<String> tags = new ArrayList<String>();
		// "My" is added first, so it always leads the tags list ahead of any group from the feed.
		tags.add("My");
		// build map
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

		// PULL PARSER
		if (StringUtil.isNotNull(url)) {
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :" + s);
			try {
				ArrayList<DalvonixCategory> beans = null;
				InputStream is = HttpUtils.httpGet(s);
				DalvonixCategory bean = null;
				if (is != null) {
					XmlPullParser parser = Xml.newPullParser(); // 由android.util包下的Xml类创建一个XmlPullParser实例

					parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

					int eventType = parser.getEventType();
					// 　开始遍历
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:
							// A picturesource start tag opens a new bean and picks the list it
							// will join at its end tag. Reusing the list of a section already seen
							// keeps duplicate names out of tags.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section = parser.getAttributeValue(null,
										"section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
										beans = (ArrayList<DalvonixCategory>) data
												.get("Category");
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
							// Child tags outside a picturesource element are skipped because bean
							// is null there; the picturesource tag itself falls through but
							// matches none of the names below.
							if (bean == null) {
								break;
							}
							if ("title".equals(parser.getName())) {
								// nextText reads the element's text and leaves the parser on its
								// end tag, so the following next() moves past that element.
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
							if ("picturesource".equals(parser.getName())) {
								// The bean joins the list chosen at its start tag; clearing it
								// stops later child tags from writing into a finished entry.
								beans.add(bean);
								bean = null;
							}
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				// Any network or parse error is only logged, and the entries added before the
				// error stay in the returned map.
				AWLog.e(e.getMessage());
			}
		}
		return map;
	}

	/**
	 * Downloads the picture feed at str and returns one WallpaperBean per picture element, with
	 * thumbnail and fullpic rewritten through StringUtil.reDoUrl using a fixed token and one built
	 * from DalvonixApp.DH respectively. Returns null when the stream cannot be opened or parsing
	 * fails.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String str) {
		InputStream is = null;
		try {
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			is = HttpUtils.httpGet(str);
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); // 由android.util包下的Xml类创建一个XmlPullParser实例

			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

			int eventType = parser.getEventType();
			// 　开始遍历
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// 开始document
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					// 开始节点

					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean == null) {
						break;
					}
					if ("thumbnail".equals(parser.getName())) {
					bean.thumbnail=StringUtil.reDoUrl(	parser.nextText(),
								"s240");
					} else if ("fullpic".equals(parser.getName())) {
						bean.fullpic=StringUtil.reDoUrl(parser.nextText(),
								"s"+DalvonixApp.DH);
					}

					break;
				case XmlPullParser.END_TAG:
					// 标签结束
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
			// Closing here covers every exit from the try, including the returns inside the catch
			// blocks.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;

	}

	/**
	 * Fetches url as text and parses it as a page count. Null replies, replies of 10 or more
	 * characters and non-numeric text all give 0; for example " 12\n" is trimmed and returns 12.
	 */
	public static int LoadPageCount(String url) {
		String createUrl = url;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		if (result != null && result.length() < 10) {
			try {
				int count = Integer.parseInt(result.trim());

				return count;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
