/*
 * Fetches and parses XML feeds over HTTP into in-memory lists for the app, and reads a small
 * numeric count from a plain-text response. getCategoryList returns a raw map with two keys:
 * "tags", an ordered list of section names, and "data", which maps each name to its categories. It
 * always seeds the map with a local "My" section before any network work. GetImageList turns
 * picture entries into WallpaperBean objects, and LoadPageCount parses the response body as an
 * int. Every method is static and blocks on the network, so callers must run them off the UI
 * thread.
 */
package com.dalvonix.happynewyearwallpaper;

import android.util.Xml;

import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.WallpaperBean;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");

		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();

		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac;
		ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac = new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);

		// The map is returned even if the URL is empty or the download fails, so callers always
		// get at least the "My" tag with its Favorites and History entries.
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			try {
				InputStream is = HttpUtils.httpGet(url);
				if (is != null) {
					DalvonixCategory bean = null;
					ArrayList<DalvonixCategory> beans = null;
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(is, "UTF-8");
					int event = pullParser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						// A field tag is only read while a picturesource element is open (bean
						// non-null), so matching tags outside one are ignored.
						case XmlPullParser.START_TAG:
							if ("picturesource".equals(pullParser.getName())) {
								bean = new DalvonixCategory();
								String ss = pullParser.getAttributeValue(null,
										"section");
								// Sources with no section attribute are grouped under "Category",
								// and tags keep first-seen order. For example, a section="Holiday"
								// source, then one with no section, then another section="Holiday"
								// source gives tags [My, Holiday, Category] with two beans under
								// Holiday.
								if (ss == null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									} else {
										beans = data.get("Category");
									}
								} else {
									if (data.containsKey(ss)) {
										beans = data.get(ss);
									} else {
										tags.add(ss);
										beans = new ArrayList<DalvonixCategory>();
										data.put(ss, beans);
									}
								}
								bean.setSection(ss);
							}
							if (bean != null) {
								if ("title".equals(pullParser.getName())) {
									bean.setTitle(pullParser.nextText());
								} else if ("description"
										.equals(pullParser.getName())) {
									bean.setDescription(pullParser.nextText());
								} else if ("query".equals(pullParser.getName())) {
									bean.setQuery(pullParser.nextText());
								} else if ("provider".equals(pullParser.getName())) {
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
							// The finished bean is added to the list picked when its start tag was
							// read, then cleared so later field tags are not applied to it.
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
				// Any failure is only logged, so sources parsed before the error stay in the
				// returned map.
				AWLog.e(e.getMessage());
			}
		}
		return map;

	}

	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {
			is = HttpUtils.httpGet(url);
			if (is == null)
				return null;
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so a document with no picture
					// elements returns an empty list rather than null.
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(pullParser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean != null) {
						if ("thumbnail".equals(pullParser.getName())) {
							// The same helper rewrites both URLs, with "s240" for thumbnails and
							// "s" followed by DalvonixApp.DH for full pictures.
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
					if ("picture".equals(pullParser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				event = pullParser.next();
			}
			// The finally block below closes the stream on this return as well as on the error
			// paths.
			return beans;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after one of the caught exceptions, so the caller cannot tell a network
		// error from a malformed document.
		return null;
	}

	public static int LoadPageCount(String url) {
		int result = 0;
		String temp = HttpUtils.requestXML(url);
		AWLog.i("result:" + temp);
		// The length is checked before trimming, so whitespace counts toward the limit. "42\n"
		// passes and parses to 42, while a 10-character body such as "1234567890" returns 0
		// without parsing.
		if (temp == null || temp.length() >= 10)
			return result;
		try {
			return Integer.parseInt(temp.trim());
		} catch (NumberFormatException e) {
			return result;
		}

	}
}
