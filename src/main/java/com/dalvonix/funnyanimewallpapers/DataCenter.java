/*
 * Downloads XML feeds over HTTP and turns them into in-memory lists: category sources grouped by
 * section, wallpaper entries with rewritten thumbnail and full-image URLs, and a page count read
 * from a short text reply. The static methods share no state and can be called in any order. Both
 * XML parsers use the same pull loop: an opening element creates a bean, child element text fills
 * its fields, and the matching closing element adds the bean to the current list.
 */
package com.dalvonix.funnyanimewallpapers;

import android.util.Xml;

import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	//获取分类
	public static HashMap getCategoryList(String url) {
		// The returned map keeps section names in first-seen order under "tags" and maps each name
		// to its categories under "data". "My" always comes first, holding Favorites and History,
		// so a missing url or a failed download still yields those two.
		ArrayList<String> tags = new ArrayList<String>();// 标签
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
		// Returns before any network access when StringUtil.isNotNull rejects the url.
		if (!StringUtil.isNotNull(url)) {
			return map;
		}
		String s = StringUtil.formateUrl(url);
		AWLog.i("load url :" + s);
		int eventType;
		ArrayList<DalvonixCategory> datas = null;
		// Any exception during download or parsing is logged and swallowed, so the caller gets
		// whatever sections and categories were added before the failure.
		try {
			DalvonixCategory temp = null;
			InputStream in = HttpUtils.httpGet(s);
			if (in == null) {
				return map;
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Each picturesource starts a category. Without a section attribute it goes
					// under "Category"; otherwise it goes under its section name, and the name is
					// added to tags the first time it is seen. For example, sections null, "Top",
					// null give tags My, Category, Top.
					if ("picturesource".equals(parser.getName())) {
						temp = new DalvonixCategory();
						String section = parser.getAttributeValue(null,
								"section");
						if (section == null) {
							if (!tags.contains("Category")) {
								tags.add("Category");
								datas = new ArrayList<DalvonixCategory>();
								data.put("Category", datas);
							} else {
								datas = data.get("Category");
							}
						} else {
							if (data.containsKey(section)) {
								datas = data.get(section);
							} else {
								tags.add(section);
								datas = new ArrayList<DalvonixCategory>();
								data.put(section, datas);
							}
						}
						temp.setSection(section);
					}

					// Child elements outside a picturesource are skipped because temp is null
					// there. nextText reads the element's text and moves the parser to its end
					// tag.
					if (temp == null)
						break;
					if ("title".equals(parser.getName())) {
						temp.setTitle(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						temp.setDescription(parser.nextText());
					} else if ("query".equals(parser.getName())) {
						temp.setQuery(parser.nextText());
					} else if ("provider".equals(parser.getName())) {
						temp.setProvider(parser.nextText());
					} else if ("cover".equals(parser.getName())) {
						temp.setCover(parser.nextText());
					} else if ("sourceurl".equals(parser.getName())) {
						temp.setSourceurl(parser.nextText());
					} else if ("channelid".equals(parser.getName())) {
						temp.setChannelid(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// The finished category joins the list chosen at its opening tag. Resetting
					// temp stops stray child elements that follow from overwriting it.
					if ("picturesource".equals(parser.getName())) {
						datas.add(temp);
						temp = null;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
		}
		return map;
	}

	/***
	 * 获取图片列表
	 * @param url
	 * @return
	 */
	public static ArrayList<WallpaperBean> GetImageList (String url){
		// Returns null when the stream is missing or on URL, parse or I/O errors. It returns an
		// empty list when no picture elements appear. The finally block closes the stream on every
		// path.
		int eventType;
		InputStream in = null;
		try {

			ArrayList<WallpaperBean> datas = null;
			WallpaperBean temp = null;

			in = HttpUtils.httpGet(url);
			if(in == null){
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(in, "UTF-8");

			eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// END_TAG adds to it.
					datas = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if("picture".equals(parser.getName())) {
						temp = new WallpaperBean();
					}					
					if (temp == null) break;
					if("thumbnail".equals(parser.getName())) {
						// Thumbnails are passed through reDoUrl with "s240". Full pictures use "s"
						// plus DalvonixApp.DH, for example "s800" when DH is 800.
						temp.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");						
					} else if ("fullpic".equals(parser.getName())) {
						temp.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
					}					

					break;
				case XmlPullParser.END_TAG:
					if("picture".equals(parser.getName())) {
						datas.add(temp);
						temp = null;
					}
					break;
				}
				eventType = parser.next();
			}

			return datas;
		}catch(MalformedURLException e) {		
			return null;
		}catch(XmlPullParserException e){
			return null;
		}catch(IOException e){
			return null;
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/***
	 * 获取页数
	 * @param createUrl
	 * @return
	 */
	public static int LoadPageCount(String createUrl){
		// A null reply, a reply of 10 or more characters, or non-numeric text gives 0. For
		// example, " 12\n" trims to 12. The length limit keeps digit strings within int range.
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result != null && result.length() < 10){
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
