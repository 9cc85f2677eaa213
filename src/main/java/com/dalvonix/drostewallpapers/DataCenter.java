/*
 * Fetches XML feeds over HTTP and turns them into category and wallpaper lists with an Android
 * pull parser, and reads a page count from a plain numeric response. getCategoryList starts from a
 * fixed "My" section holding Favorites and History entries and adds the sections it finds in the
 * feed. GetImageList builds picture beans whose image URLs are rewritten to size tokens. Both
 * parsers work the same way: they open a bean on its start element, fill fields from child
 * elements, add it on the matching end element, and close the stream in a finally block. Failures
 * are logged or swallowed, so callers get the seeded map, null or 0 instead of an exception.
 */
package com.dalvonix.drostewallpapers;

import android.util.Xml;

import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.WallpaperBean;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.HttpUtils;
import com.dalvonix.drostewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Loads the category list. The result holds the section names under
	 * "tags" and the categories of each section under "data".
	 * 
	 * @param xmlUrl
	 * @return
	 */
	public static HashMap getCategoryList(String xmlUrl) {
		// "My" is added first, so it is always the first tag and its two fixed entries come before
		// anything from the feed.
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

		// The map is untyped. "tags" holds an ArrayList<String> and "data" holds a HashMap<String,
		// ArrayList<DalvonixCategory>>, so callers must cast.
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);

		// When StringUtil.isNotNull rejects the URL, no request is made and the map holds only the
		// seeded "My" section.
		if (StringUtil.isNotNull(xmlUrl)) {
			xmlUrl = StringUtil.formateUrl(xmlUrl);
			AWLog.i("load url :" + xmlUrl);
			InputStream is = null;
			try {
				XmlPullParser pullParser;
				DalvonixCategory bean = null;
				ArrayList<DalvonixCategory> beans = null;

				is = HttpUtils.httpGet(xmlUrl);
				if (is != null) {
					pullParser = Xml.newPullParser();
					pullParser.setInput(is, "UTF-8");
					int event = pullParser.getEventType();

					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Each picturesource element opens a category, and its optional
							// section attribute picks the list it joins. Sections are appended to
							// tags in first-seen order without duplicates; for example, sections
							// "A", none, "A" give tags My, A, Category, and data "A" holds two
							// entries.
							if ("picturesource".equals(pullParser.getName())) {
								bean = new DalvonixCategory();
								String _section = pullParser.getAttributeValue(
										null, "section");
								if (_section == null) {
									if (tags.contains("Category")) {
										beans = data.get("Category");
									} else {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									}

								} else {
									if (data.containsKey(_section)) {
										beans = data.get(_section);
									} else {
										tags.add(_section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(_section, beans);
									}
								}
								// The raw attribute is stored, so categories filed under
								// "Category" keep a null section.
								bean.setSection(_section);
							}

							// Child elements are read only while a category is open. nextText
							// consumes the child's text and its end tag, so the END_TAG case never
							// sees those children.
							if (bean != null) {
								if ("title".equals(pullParser.getName())) {
									bean.setTitle(pullParser.nextText());
								} else if ("description".equals(pullParser
										.getName())) {
									bean.setDescription(pullParser.nextText());
								} else if ("query".equals(pullParser.getName())) {
									bean.setQuery(pullParser.nextText());
								} else if ("provider".equals(pullParser
										.getName())) {
									bean.setProvider(pullParser.nextText());
								} else if ("cover".equals(pullParser.getName())) {
									bean.setCover(pullParser.nextText());
								} else if ("sourceurl".equals(pullParser
										.getName())) {
									bean.setSourceurl(pullParser.nextText());
								} else if ("channelid".equals(pullParser
										.getName())) {
									bean.setChannelid(pullParser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// The finished category joins the list chosen at its start tag.
							// Clearing bean stops later child tags from writing into it.
							if ("picturesource".equals(pullParser.getName())) {
								beans.add(bean);
								bean = null;
							}
							break;
						}

						event = pullParser.next();
					}
				}
			} catch (Exception e) {
				// Any exception stops parsing, but categories added before the failure stay in the
				// returned map.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}

	/**
	 * Loads the wallpaper list from the given feed.
	 * 
	 * @param path
	 * @return the wallpapers, or null if loading or parsing failed
	 */
	public static ArrayList<WallpaperBean> GetImageList(String path) {
		InputStream is = null;
		try {
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			XmlPullParser pullParser;

			is = HttpUtils.httpGet(path);
			if (is == null)
				return null;
			pullParser = Xml.newPullParser();
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event a fresh parser reports, so a feed with no
					// picture elements yields an empty list rather than null.
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					// Each picture element becomes one WallpaperBean, and only its thumbnail and
					// fullpic children are read.
					if ("picture".equals(pullParser.getName())) {
						bean = new WallpaperBean();
					}

					if (bean != null) {
						if ("thumbnail".equals(pullParser.getName())) {
							// Thumbnails get size token "s240", and full pictures get "s" plus
							// DalvonixApp.DH; for example, DH 800 gives "s800".
							bean.thumbnail = StringUtil.reDoUrl(
									pullParser.nextText(), "s240");
						} else if ("fullpic".equals(pullParser.getName())) {
							bean.fullpic = StringUtil.reDoUrl(
									pullParser.nextText(), "s"
											+ DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// The completed bean is appended in feed order, and bean is cleared so that
					// tags between pictures are ignored.
					if ("picture".equals(pullParser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				
				event = pullParser.next();
			}

			// Only malformed-URL, XML and I/O exceptions are caught; after the stream is closed
			// they fall through to the final return null.
			return beans;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			closeQuietly(is);
		}
		return null;
	}

	/**
	 * Closing is skipped when no stream was opened, and close failures are ignored so that cleanup
	 * cannot replace the caller's result.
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
	 * Loads the page count.
	 * 
	 * @param path
	 * @return
	 */
	public static int LoadPageCount(String path) {
		// The whole response text is read as a single number; surrounding whitespace is trimmed
		// before parsing.
		String result = HttpUtils.requestXML(path);
		AWLog.i("result:" + result);
		// Under 10 characters means at most 9 digits, and 999,999,999 fits in an int. A null,
		// longer or non-numeric response gives 0.
		if (result != null && result.trim().length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}
}
