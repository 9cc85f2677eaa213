/*
 * Fetches XML over HTTP and turns it into the app's wallpaper and category models using an Android
 * pull parser. GetImageList collects one WallpaperBean per picture element and rewrites its
 * thumbnail and full-size URLs through StringUtil.reDoUrl. getCategoryList returns a raw map whose
 * "tags" entry lists section names in first-seen order and whose "data" entry maps each name to
 * its categories; a "My" section with Favorites and History is always seeded first. LoadPageCount
 * reads a plain numeric reply. Each parser closes its stream in a finally block, and failures
 * yield null, the seeded map or 0.
 */
package com.dalvonix.disneywallpapers;

import android.util.Xml;

import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.WallpaperBean;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	

	/**
	 * Returns null when no stream comes back or parsing throws; the list is created on
	 * START_DOCUMENT, so a valid document with no pictures gives an empty list.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		InputStream is = null;
		try {

			WallpaperBean bean = null;
			ArrayList<WallpaperBean> categorys = null;

			is = HttpUtils.httpGet(url);
			if(is == null){
				return null;
			}
			
			XmlPullParser parse = Xml.newPullParser();
			parse.setInput(is, "UTF-8");

			int type = parse.getEventType();
			do {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					categorys = new ArrayList<WallpaperBean>();
					break;					
				case XmlPullParser.START_TAG:
					if ("picture".equals(parse.getName())) {
						// bean is non-null only between an opening and closing picture tag, so
						// thumbnail or fullpic tags outside a picture are ignored.
						bean = new WallpaperBean();
					}
					if (bean != null) {
						if ("thumbnail".equals(parse.getName())) {
							bean.thumbnail = StringUtil.reDoUrl(parse.nextText(),
									"s240");
						} else if ("fullpic".equals(parse.getName())) {
							// The full picture is sized by DalvonixApp.DH, while the thumbnail
							// always uses "s240".
							bean.fullpic = StringUtil.reDoUrl(parse.nextText(),
									"s" + DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parse.getName())) {
						// Each closing picture tag appends its bean even if a URL tag was absent,
						// leaving that field unset.
						categorys.add(bean);
						bean = null;
					}
				}

				type = parse.next();
			} while (type != XmlPullParser.END_DOCUMENT);

			return categorys;

		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			// Runs on both the return and the exception paths, so the stream is closed in every
			// case.
			closeQuietly(is);
		}

		return null;

	}

	/**
	 * Close failures are swallowed so they never replace the caller's result.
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
	 * Example: sources with sections "A", none, then "A" again give tags [My, A, Category], with
	 * both "A" sources in one list.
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
		// If the URL is rejected here, only the seeded My section is returned.
		if (StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			
			InputStream is = null;
			try {

				DalvonixCategory bean = null;
				ArrayList<DalvonixCategory> categorys = null;

				is = HttpUtils.httpGet(url);
				if(is == null){
					// No stream means the map holds only the seeded My section.
					return map;
				}
				
				XmlPullParser parse = Xml.newPullParser();
				parse.setInput(is, "UTF-8");

				int type = parse.getEventType();
				do {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("picturesource".equals(parse.getName())) {
							bean = new DalvonixCategory();
							String section = parse
									.getAttributeValue(null, "section");

							// sources without a section are grouped under "Category"
							if (section == null) {
								if (!tags.contains("Category")) {
									tags.add("Category");
									categorys = new ArrayList<DalvonixCategory>();
									data.put("Category", categorys);
								} else {
									categorys = data.get("Category");
								}
							} else if (data.containsKey(section)) {
								categorys = (ArrayList<DalvonixCategory>) data
										.get(section);
							} else {
								// Appending here keeps tags in the order sections first appear in
								// the feed.
								tags.add(section);
								categorys = new ArrayList<DalvonixCategory>();
								data.put(section, categorys);
							}
							bean.setSection(section);
						}
						if (bean != null) {
							if ("title".equals(parse.getName())) {
								bean.setTitle(parse.nextText());
							} else if ("description".equals(parse.getName())) {
								bean.setDescription(parse.nextText());
							} else if ("query".equals(parse.getName())) {
								bean.setQuery(parse.nextText());
							} else if ("provider".equals(parse.getName())) {
								bean.setProvider(parse.nextText());
							} else if ("cover".equals(parse.getName())) {
								bean.setCover(parse.nextText());
							} 
							else if ("sourceurl".equals(parse.getName())) {
								bean.setSourceurl(parse.nextText());
							} else if ("channelid".equals(parse.getName())) {
								bean.setChannelid(parse.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parse.getName())) {
							// categorys is the list chosen when this source's opening tag was
							// read.
							categorys.add(bean);
							bean = null;
						}

						break;
					default:
					}

					type = parse.next();
				} while (type != XmlPullParser.END_DOCUMENT);

			} catch (Exception e) {
				// Any exception is logged, and sources added before it stay in the map.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}

		}

		return map;

	}
	

	public static int LoadPageCount(String url) {
		String count = HttpUtils.requestXML(url);
		AWLog.i("result:" + count);
		// Nine characters at most, so any numeric reply fits in an int; null, longer or
		// non-numeric replies give 0.
		if (count != null && count.length() < 10) {
			try {
				return Integer.parseInt(count.trim());
			} catch (NumberFormatException e) {
				AWLog.e(e.getMessage());
			}
		}
		
		return 0;
	}

	
}
