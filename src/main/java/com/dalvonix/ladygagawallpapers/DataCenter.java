/*
 * Fetches XML feeds over HTTP and parses them with a pull parser into app data: grouped
 * categories, a list of wallpapers, or a page count. getCategoryList always seeds a "My" group
 * holding Favorites and History entries. It then adds one group per distinct section attribute of
 * each picturesource element, and sources without that attribute go under "Category". GetImageList
 * turns each picture element into a WallpaperBean whose URLs are rewritten with a size token.
 * LoadPageCount reads a short plain-text number and falls back to 0.
 */
package com.dalvonix.ladygagawallpapers;

import android.util.Xml;

import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.WallpaperBean;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.HttpUtils;
import com.dalvonix.ladygagawallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns a raw HashMap with two keys: "tags", the group names in first-seen order, and
	 * "data", each group name mapped to its categories; tags carries the order because HashMap
	 * keeps none.
	 */
	public static HashMap getCategoryList(String url)
	{
		// "My" is added first so the built-in group always leads the tag list, even when url is
		// rejected or the download fails.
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
		data.put("My", cate );
		
		
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		
		// When StringUtil.isNotNull rejects url, only the built-in My group is returned.
		if (StringUtil.isNotNull(url))
		{
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :"+s);
			try {
	
				ArrayList<DalvonixCategory> beans = null;
				DalvonixCategory bean = null;
				InputStream is = HttpUtils.httpGet(s);
				if (is == null)
				{
					// A null stream still hands back the map with the built-in group.
					return map;
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each picturesource starts a new category that joins the list for its
						// section, created and tagged on first sight; with no section it joins a
						// shared "Category" list. Example: sections A, none, A give tags My, A,
						// Category, with two entries under A.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							String s2 = parser.getAttributeValue(null, "section");
							if (s2 == null)
							{
								if (!tags.contains("Category"))
								{
									tags.add("Category");
									beans = new ArrayList<DalvonixCategory>();
									data.put("Category", beans);
								}else
								{
									beans = data.get("Category");
								}
								
							}else
							{
								if (data.containsKey(s2))
								{
									beans = data.get(s2);
								}else
								{
									tags.add(s2);
									beans = new ArrayList<DalvonixCategory>();
									data.put(s2, beans);
								}
							}
							bean.setSection(s2);
						}
						// Fields seen outside a picturesource element are skipped, since there is
						// no bean to fill.
						if (bean == null) {
							break;
						}

						// nextText reads the element's text and leaves the parser on its end tag,
						// so the following next() continues after the element.
						if ("title".equals(parser.getName())) {

							bean.setTitle(parser.nextText());

						}else if("description".equals(parser.getName())) {

							bean.setDescription(parser.nextText());

						}else if("query".equals(parser.getName())) {

							bean.setQuery(parser.nextText());

						}else if("provider".equals(parser.getName())) {

							bean.setProvider(parser.nextText());

						}else if("cover".equals(parser.getName())) {

							bean.setCover(parser.nextText());

						}else if("sourceurl".equals(parser.getName())) {

							bean.setSourceurl(parser.nextText());

						}else if("channelid".equals(parser.getName())) {

							bean.setChannelid(parser.nextText());
						}
						break;

					case XmlPullParser.END_TAG:

						// The finished bean goes into the list chosen at its start tag and is
						// cleared so later stray fields are ignored.
						if ("picturesource".equals(parser.getName())) {
							beans.add(bean);
							bean = null;
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				// Failures are only logged; groups parsed before the error stay in the returned
				// map.
				AWLog.e(e.getMessage());
			}
		}
		
		return map;
	}
	
	/**
	 * Returns null rather than an empty list when the stream is null or a URL, XML or I/O error
	 * occurs; other exceptions are not caught here.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url)
	{
		InputStream is = null;
		try {

			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			is = HttpUtils.httpGet(url);
			if (is == null)
			{
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, the parser's first event, so it
					// exists before any picture end tag adds to it.
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (bean == null) {
						break;
					}

					if ("thumbnail".equals(parser.getName())) {

						// Thumbnail URLs are rewritten by reDoUrl with the fixed token "s240".
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");

					}else if("fullpic".equals(parser.getName())) {

						// full picture sized to the display height
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);

					}
					break;

				case XmlPullParser.END_TAG:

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
		} catch (IOException e) {
		} finally {
			// Runs on every path, including the normal return of beans; a failing close is
			// ignored.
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
	 * Returns the number sent as plain text, or 0 when the result is null, 10 or more characters
	 * long, or not an integer after trimming. Example: " 12\n" gives 12, "abc" gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// only a short response is taken as the page count
		if (result != null) {
			if (result.length()< 10)
			{
				try
				{
					return Integer.parseInt(result.trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			}
		}
		return 0;
	}

}
