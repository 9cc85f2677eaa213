/*
 * Fetches XML feeds over HTTP, parses them with an XmlPullParser into the app's category and
 * wallpaper models, and reads a page count from a plain-text reply. Each parser keeps one bean in
 * progress. A start tag opens it, child tags fill it only while it is non-null, and the matching
 * end tag adds it to the current list and clears it. Every fetched stream is closed through
 * closeQuietly in a finally block, whether parsing ends normally or fails.
 */
package com.dalvonix.michaeljacksonwallpapers;

import android.util.Xml;

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.WallpaperBean;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.HttpUtils;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	
	/**
	 * Returns a raw map with "tags", an ordered list of section names, and "data", which maps each
	 * section name to its categories. "My" with Favorites and History is always present first,
	 * even when no feed is loaded.
	 */
	public static HashMap getCategoryList(String url) {
		ArrayList<String> tags = new ArrayList<String>();
		
		tags.add("My");
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac=new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		
		ac=new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		
		data.put("My", cate);
		
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		
		// The feed is fetched only when StringUtil.isNotNull accepts the url; otherwise just the
		// built-in "My" section is returned.
		if (StringUtil.isNotNull(url)) {
			ArrayList<DalvonixCategory> dlist = null;
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			InputStream input = null;
			try {
				input = HttpUtils.httpGet(url);
				DalvonixCategory bean = null;
				if (input != null) {
					XmlPullParser xr = Xml.newPullParser();
					xr.setInput(input, "UTF-8");
					int type = xr.getEventType();
					while (type != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_TAG:
							if ("picturesource".equals(xr.getName())) {
								bean = new DalvonixCategory();
								// entries without a section attribute go to "Category"
								String section=xr.getAttributeValue(null,"section");
								if (section==null) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										dlist = new ArrayList<DalvonixCategory>();
										data.put("Category", dlist);
									}else {
										dlist=data.get("Category");
									}
								}else {
									// A feed section that is already known reuses its list. For
									// example, a section named "My" appends to the built-in
									// Favorites/History list, and its name is not added to tags
									// again.
									if(data.containsKey(section)){
										dlist = data.get(section);
									}else{
										tags.add(section);
										dlist = new ArrayList<DalvonixCategory>();
										data.put(section, dlist);
									}
								}
								bean.setSection(section);
							}
							// Child tags outside a picturesource element are skipped because bean
							// is null there; nextText moves the parser to the child's end tag
							// before xr.next() continues.
							if (bean != null) {
								if ("title".equals(xr.getName())) {
									bean.setTitle(xr.nextText());
								} else if ("description".equals(xr.getName())) {
									bean.setDescription(xr.nextText());
								} else if ("query".equals(xr.getName())) {
									bean.setQuery(xr.nextText());
								} else if ("provider".equals(xr.getName())) {
									bean.setProvider(xr.nextText());
								} else if ("cover".equals(xr.getName())) {
									bean.setCover(xr.nextText());
								} else if ("sourceurl".equals(xr.getName())) {
									bean.setSourceurl(xr.nextText());
								} else if ("channelid".equals(xr.getName())) {
									bean.setChannelid(xr.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// The finished bean goes into the list chosen at its start tag, then
							// bean is cleared so stray child tags are ignored until the next
							// picturesource.
							if ("picturesource".equals(xr.getName())) {
								dlist.add(bean);
								bean = null;
							}
							break;
						}
						type = xr.next();
					}
				}
			} catch (Exception e) {
				// Any failure is only logged, and the map is still returned holding every section
				// and category parsed before the error.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(input);
			}
		}

	

		return map;
	}
	
	

	
	
	
	/**
	 * 返回图片地址列表，如果出错返回null
	 */
	
	public static ArrayList<WallpaperBean> GetImageList(String strURL) {
		InputStream input = null;
		try {
			WallpaperBean bean = null;

			input = HttpUtils.httpGet(strURL);
			if (input == null) {
				// A missing stream is reported as null, the same as a parse or IO failure.
				return null;
			}

			XmlPullParser xr = Xml.newPullParser();
			xr.setInput(input, "UTF-8");

			ArrayList<WallpaperBean> dlist = null;
			int type = xr.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so a feed with no picture elements
					// yields an empty list rather than null.
					dlist = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(xr.getName())) {
						bean = new WallpaperBean();
					} if (bean != null) {
						if ("thumbnail".equals(xr.getName())) {
							// Thumbnail URLs are rewritten through reDoUrl with the fixed size
							// token "s240".
							bean.thumbnail = StringUtil.reDoUrl(xr.nextText(),"s240");
						} else if ("fullpic".equals(xr.getName())) {
							// The size token is "s" plus DalvonixApp.DH, for example DH 800 gives
							// "s800". Thumbnails always use "s240".
							bean.fullpic = StringUtil.reDoUrl(xr.nextText(),"s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(xr.getName())) {
						dlist.add(bean);
						bean = null;
					}
					break;
				}
				type = xr.next();
			}
			return dlist;
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(input);
		}
	}

	/**
	 * 获得返回的页数，如果出错返回0
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Only replies shorter than 10 characters are parsed: for example, " 12\n" trims to 12,
		// while a longer reply or non-numeric text yields 0.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Close errors are ignored because the stream has already been read or has failed, and the
	 * callers have no use for them.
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
