/*
 * Fetches XML feeds over HTTP and turns them into app data with Android's pull parser: a sectioned
 * category map, a list of wallpaper entries, and a page count. getCategoryList always returns a
 * map holding a "tags" list of section names in order of first appearance and a "data" map from
 * section name to categories. That map is seeded with a "My" section before any network work, so
 * failures still yield a usable result. GetImageList returns null on any stream or parse failure,
 * and LoadPageCount falls back to 0. All three HTTP streams are closed through closeQuietly.
 */
package com.dalvonix.quoteswallpapers;

import android.util.Xml;

import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.WallpaperBean;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.HttpUtils;
import com.dalvonix.quoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * The raw map pairs "tags", which fixes display order, with "data", which groups categories.
	 * Entries parsed from the feed are appended after the built-in Favorites and History entries.
	 */
	public static HashMap getCategoryList(String url) {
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

		// When StringUtil.isNotNull rejects the url, no request is made and only the My section is
		// returned.
		if (StringUtil.isNotNull(url)) {
			String loadurl = StringUtil.formateUrl(url);
			AWLog.i("load url :"+loadurl);
			InputStream is = null;
			try {
				is = HttpUtils.httpGet(loadurl);
				if (is != null) {
					org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
					parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

					int eventType = parser.getEventType();
					// cc holds the category being filled between a picturesource start tag and its
					// end tag, and cate is the list it will be appended to.
					cate = null;
					DalvonixCategory cc = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:
							// A source without a section attribute goes into a shared "Category"
							// bucket, which is created on first use. A named section is reused or
							// created. For example, sources with sections "Art", none, then "Art"
							// give tags My, Art, Category, and Art holds two entries.
							if ("picturesource".equals(parser.getName())) {
								cc = new DalvonixCategory();
								String section = parser.getAttributeValue(null,
										"section");
								if (section == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										cate = new ArrayList<DalvonixCategory>();
										data.put("Category", cate);
									} else {
										cate = data.get("Category");
									}
								} else {
									if (data.containsKey(section)) {
										cate = data.get(section);
									} else {
										tags.add(section);
										cate = new ArrayList<DalvonixCategory>();
										data.put(section, cate);
									}
								}
								cc.setSection(section);
							}
							// Child elements are read only inside a picturesource. nextText
							// consumes the text and leaves the parser on that child's end tag, so
							// the next parser.next() continues after it.
							if (cc != null) {
								if ("title".equals(parser.getName()))
									cc.setTitle(parser.nextText());
								else if ("description".equals(parser.getName())) 
									cc.setDescription(parser.nextText());
								else if ("query".equals(parser.getName())) 
									cc.setQuery(parser.nextText());
								else if ("provider".equals(parser.getName())) 
									cc.setProvider(parser.nextText());
								else if ("cover".equals(parser.getName())) 
									cc.setCover(parser.nextText());
								else if ("sourceurl".equals(parser.getName())) 
									cc.setSourceurl(parser.nextText());
								else if ("channelid".equals(parser.getName())) 
									cc.setChannelid(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// The finished category goes into the section list chosen at its
								// start tag. Clearing cc means stray title or query tags outside a
								// source are ignored.
								cate.add(cc);
								cc = null;
							}
							break;
						}
						eventType = parser.next();
					}

				}
			} catch (Exception e) {
				// Any failure is only logged, and categories parsed before it stay in the returned
				// map.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}

	/**
	 * Each picture element becomes a WallpaperBean. The list is created at START_DOCUMENT, so a
	 * feed with no pictures yields an empty list. Null is returned when the stream is null or on
	 * URL, XML or I/O errors.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is == null)
				return null;

			org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
			ArrayList<WallpaperBean> list = null;
			WallpaperBean appitem = null;
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						appitem = new WallpaperBean();
					}
					if (appitem != null) {
						if ("thumbnail".equals(parser.getName())) {
							// The thumbnail URL is rewritten with the fixed token "s240". The full
							// picture uses "s" plus DalvonixApp.DH, so a DH of 800 gives "s800".
							appitem.thumbnail=StringUtil.reDoUrl(parser.nextText(), "s240");
						}else if ("fullpic".equals(parser.getName())) {
							appitem.fullpic=StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						list.add(appitem);
						appitem = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return list;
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
	 * Only a response shorter than 10 characters, counted before trimming, is parsed. For example,
	 * " 12\n" gives 12, while "abc", null or a long page gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if (result!=null&&result.length()<10){
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Close errors are swallowed so that cleanup in finally blocks cannot throw over the method's
	 * own result.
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
