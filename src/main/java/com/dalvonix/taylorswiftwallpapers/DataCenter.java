/*
 * Fetches wallpaper data over HTTP and turns it into app objects: a page count from a short text
 * reply, a list of WallpaperBean from an XML feed of picture elements, and grouped categories from
 * an XML feed of picturesource elements. Both XML readers run the same pull-parser loop. An
 * opening element creates a bean, and child elements fill its fields from their text only while
 * that bean is non-null. The matching closing element adds the bean to a list and clears it. All
 * methods are static and share no state, and each stream is closed through closeQuietly in a
 * finally block.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.util.Xml;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.WallpaperBean;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * 加载分页数目
	 * 
	 * @param createUrl
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Only replies of at most nine characters are parsed, so " 12\n" trims to 12. A null,
		// longer or non-numeric reply gives 0.
		if (result != null && result.length() < 10) {
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * 获取图片列表
	 * 
	 * @param url
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {

		final String TAG_PIC = "picture";

		final String TAG_THUMBNAIL = "thumbnail";

		final String TAG_FULLPIC = "fullpic";

		// The list is created only on the START_DOCUMENT event, so a parsed document always yields
		// a list, which may be empty.
		ArrayList<WallpaperBean> beans = null;

		WallpaperBean bean = null;

		InputStream is = null;
		try {

			is = HttpUtils.httpGet(url);

			// A missing stream returns null rather than an empty list, so callers must tell the
			// two apart.
			if (is == null) {
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();

			// per il parsing uso il parser xml di Android
			parser.setInput(is, "UTF-8"); // inizializzo il parser

			// per iterare sugli elementi trovati cerco il tipo di evento
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					beans = new ArrayList<WallpaperBean>();
					break;

				case XmlPullParser.START_TAG:

					// Each picture element starts a fresh bean. Thumbnail or fullpic elements
					// outside a picture are skipped because bean is null there.
					if (TAG_PIC.equals(parser.getName())) {
						bean = new WallpaperBean();
					}

					if (bean != null) {

						// Thumbnail URLs are rewritten by StringUtil.reDoUrl with the fixed token
						// "s240", while full pictures get a token from the display height.
						if (TAG_THUMBNAIL.equals(parser.getName())) {
							bean.thumbnail = StringUtil.reDoUrl(
									parser.nextText(), "s240");

						} else if (TAG_FULLPIC.equals(parser.getName())) {
							// The size token is built from DalvonixApp.DH; for example, a DH of 800
							// gives "s800".
							bean.fullpic = StringUtil.reDoUrl(parser
									.nextText(), "s" + DalvonixApp.DH);

						}
					}

					break;

				case XmlPullParser.END_TAG: // dentro l'evento </tag>

					// A bean is stored only when its picture element closes, then cleared so later
					// stray children cannot write into it.
					if (TAG_PIC.equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;

				}

				eventType = parser.next(); // salto all'evento successivo
			}

		} catch (MalformedURLException em) {
			return null;
		} catch (XmlPullParserException ep) {
			return null;
		} catch (IOException ei) {
			return null;
		} finally {
			closeQuietly(is);
		}

		return beans;
	}

	/**
	 * 获取分类列表
	 * 
	 * @param url
	 */
	public static HashMap getCategoryList(String url) {
		// 分组标签
		ArrayList<String> tags = new ArrayList<String>();

		// The "My" group with Favorites and History always comes first, even when the url is empty
		// or loading fails.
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

		// The returned map holds "tags", the group names in first-seen order, and "data", each
		// name mapped to its category list.
		HashMap map = new HashMap();

		final String TAG_SOURCE = "picturesource";

		final String TAG_TITLE = "title";

		final String TAG_COVER = "cover";

		final String TAG_SOURCE_URL = "sourceurl";

		final String TAG_PROVIDER = "provider";

		final String TAG_QUERY = "query";

		final String TAG_CHANNELID = "channelid";

		final String TAG_DESCIPTION = "description";

		// 分组搜索标志
		final String TAG_CATEGORY = "Category";

		final String TAG_SECTION = "section";

		// When the url fails StringUtil.isNotNull, only the fixed "My" group is returned.
		if (StringUtil.isNotNull(url)) {

			String s = StringUtil.formateUrl(url);

			AWLog.i("load url :" + s);

			InputStream is = null;
			try {

				is = HttpUtils.httpGet(s);

				DalvonixCategory bean = null;

				ArrayList<DalvonixCategory> beans = null;

				if (is != null) {

					XmlPullParser parser = Xml.newPullParser();

					// per il parsing uso il parser xml di Android
					parser.setInput(is, "UTF-8"); // inizializzo il parser

					// per iterare sugli elementi trovati cerco il tipo di
					// evento
					int eventType = parser.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {

						switch (eventType) {

						case XmlPullParser.START_TAG:

							if (TAG_SOURCE.equals(parser.getName())) {
								bean = new DalvonixCategory();

								// The section attribute picks the group, and a missing attribute
								// uses "Category". For example, sources with section A, none and A
								// give the tags My, A, Category.
								String section = parser.getAttributeValue(null,
										TAG_SECTION);

								if (section == null) {
									if(!tags.contains(TAG_CATEGORY)){
										tags.add(TAG_CATEGORY);
										beans = new ArrayList<DalvonixCategory>();
										data.put(TAG_CATEGORY, beans);
									}else{
										beans = data.get(TAG_CATEGORY);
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
								// Sources without the attribute keep a null section even though
								// they are filed under "Category".
								bean.setSection(section);

							}

							if (bean != null) {
								if (TAG_TITLE.equals(parser.getName())) {
									bean.setTitle(parser.nextText());

								} else if (TAG_DESCIPTION.equals(parser
										.getName())) {
									bean.setDescription(parser.nextText());

								} else if (TAG_QUERY.equals(parser.getName())) {
									bean.setQuery(parser.nextText());

								} else if (TAG_PROVIDER
										.equals(parser.getName())) {
									bean.setProvider(parser.nextText());

								} else if (TAG_COVER.equals(parser.getName())) {
									bean.setCover(parser.nextText());

								} else if (TAG_SOURCE_URL.equals(parser
										.getName())) {
									bean.setSourceurl(parser.nextText());

								} else if (TAG_CHANNELID.equals(parser
										.getName())) {
									bean.setChannelid(parser.nextText());

								}
							}

							break;

						case XmlPullParser.END_TAG: // dentro l'evento

							// The finished source is added to the group list chosen at its opening
							// tag.
							if (TAG_SOURCE.equals(parser.getName())) {
								beans.add(bean);
								bean = null;
							}
							break;

						}

						eventType = parser.next(); // salto all'evento
						// successivo
					}
				}
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}

		map.put("tags", tags);

		map.put("data", data);

		return map;
	}

	/**
	 * Accepts null and ignores close failures, so cleanup in finally blocks cannot throw.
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
