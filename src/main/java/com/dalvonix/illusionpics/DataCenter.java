/*
 * Fetches XML feeds over HTTP and turns them into app data: a list of WallpaperBean pictures, a
 * map of picture-source categories grouped by section, or a page count. Both XML readers use the
 * same pull-parser loop. A bean is started at its opening element, its child elements fill its
 * fields through nextText, and it is added to its list at the closing element. Streams come from
 * HttpUtils.httpGet and are closed in finally blocks through closeQuietly, which ignores close
 * errors.
 */
package com.dalvonix.illusionpics;

import android.util.Xml;

import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.WallpaperBean;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.HttpUtils;
import com.dalvonix.illusionpics.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns null when the request gives no stream or the XML cannot be parsed. Otherwise it
	 * returns a list, which is empty if no picture element appears. Thumbnails are sized s240 and
	 * full images by DalvonixApp.DH.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {

			// Declared outside the try so the finally block can close it on every path out of the
			// method.
			InputStream is = null;
			try {
				WallpaperBean img = null;
				ArrayList<WallpaperBean> imglist = null;
				is = HttpUtils.httpGet(url);
				if (is == null
						) {
					return null;
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT
						) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The parser's first event is START_DOCUMENT, so the list exists before
						// any END_TAG adds to it.
						imglist = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(parser.getName())) {
							img = new WallpaperBean();
						}
						// Thumbnail or fullpic elements outside a picture element are skipped,
						// because img is null there.
						if (img != null) {
							if ("thumbnail".equals(parser.getName())) {
								img.thumbnail = StringUtil.reDoUrl(
										parser.nextText(), "s240");
							} else if ("fullpic".equals(parser.getName())) {
								// The size token is built from DH, so a DH of 800 gives "s800".
								img.fullpic = StringUtil.reDoUrl(
										parser.nextText(), "s"+DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(parser.getName())) {
							imglist.add(img);
							// Clearing img stops later elements from changing the bean that is
							// already in the list.
							img = null;
						}
						break;
					}
					// After nextText the parser sits on the child's END_TAG, so next moves past it
					// rather than reading the text again.
					eventType = parser.next();
				}
				return imglist;
			} catch (MalformedURLException e) {
			} catch (XmlPullParserException e) {
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				closeQuietly(is);
			}
		
		// A MalformedURLException ends up here, because its catch block does not return.
		return null;
	}

	/**
	 * Returns a raw map. Key "tags" holds the section names in order of first appearance, and key
	 * "data" maps each section name to its list of DalvonixCategory. The "My" section with
	 * Favorites and History is always present and comes first, even when url is empty or the
	 * download fails.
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
			// Something is downloaded only when StringUtil.isNotNull accepts the url; otherwise
			// only the "My" section is returned.
			if (StringUtil.isNotNull(url)) {
				url = StringUtil.formateUrl(url);
				AWLog.i("load url :" +url); 
				InputStream is = null;
				try {
					ArrayList<DalvonixCategory> catelist = null;
					String tag = null;
					DalvonixCategory cabean = null;
					is = HttpUtils.httpGet(url);
					if (is == null
							) {
						return map;
					}
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT
							) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if ("picturesource".equals(parser.getName())) {
								cabean = new DalvonixCategory();
								// A missing section attribute files the source under "Category".
								// Repeated sections reuse their list, so sources in sections Art,
								// Nature, Art give tags My, Art, Nature. A section named "My" is
								// appended to the built-in list.
								tag = parser.getAttributeValue(null, "section");
								if (tag == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										catelist = new ArrayList<DalvonixCategory>();
										data.put("Category", catelist);
									}else{
										catelist = data.get("Category");
									}
								}else{
									if (!data.containsKey(tag)) {
										tags.add(tag);
										catelist = new ArrayList<DalvonixCategory>();
										data.put(tag, catelist);
									}else{
										catelist = data.get(tag);
									}
								}
								// The section stays null for beans filed under "Category".
								cabean.setSection(tag);
							}
							if (cabean != null) {
								if ("title".equals(parser.getName())) {
									cabean.setTitle(parser.nextText());
								} else if ("description".equals(parser.getName())) {
									cabean.setDescription(parser.nextText());
								} else if ("query".equals(parser.getName())) {
									cabean.setQuery(parser.nextText());
								} else if ("provider".equals(parser.getName())) {
									cabean.setProvider(parser.nextText());
								} else if ("cover".equals(parser.getName())) {
									cabean.setCover(parser.nextText());
								} else if ("sourceurl".equals(parser.getName())) {
									cabean.setSourceurl(parser.nextText());
								}else if ("channelid".equals(parser.getName())) {
									cabean.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// Beans reach their list only at the closing element, so an
								// unfinished picturesource is never added.
								catelist.add(cabean);
								cabean = null;
							}
							break;
						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					// Any failure is only logged, and the map still holds every source completed
					// before it.
					AWLog.e(e.getMessage());
				} finally {
					closeQuietly(is);
				}
			}
			return map;
		}

	/**
	 * Reads the whole reply as one string and parses it as the page count.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Null, a reply of 10 or more characters, or one that is no number counts as zero pages.
		// Surrounding white space is ignored, e.g. "42\n" gives 42.
		if (result == null || result.length() >= 10) {
			return 0;
		}
		try {
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Close errors are ignored so they never replace the value the caller returns.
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
