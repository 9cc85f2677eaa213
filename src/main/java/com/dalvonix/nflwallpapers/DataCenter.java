/*
 * Downloads XML feeds over HTTP and parses them with an Android pull parser into wallpaper
 * categories grouped by section, lists of wallpaper pictures, or a page count. Each static method
 * opens its own stream, walks the parser events in a single loop, and closes the stream in a
 * finally block through closeQuietly. The methods share no state.
 */
package com.dalvonix.nflwallpapers;

import android.util.Xml;

import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.WallpaperBean;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	/**
	 * Returns a raw map with "tags", the section names in first-seen order starting with "My", and
	 * "data", mapping each name to its categories. The map is filled before any download, so an
	 * empty url, a null stream or any exception still yields the "My" group holding Favorites and
	 * History. Sections already parsed before an exception stay in the result, because tags and
	 * data are the same objects the map holds.
	 */
	public static HashMap getCategoryList(String url) {
		final ArrayList<String> tags=new ArrayList<String>();
		tags.add("My");
		final HashMap<String, ArrayList<DalvonixCategory>> data=new HashMap<String, ArrayList<DalvonixCategory>>();
		final ArrayList<DalvonixCategory> cate=new ArrayList<DalvonixCategory>();
		DalvonixCategory ac=new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac=new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);
		HashMap map=new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		if(StringUtil.isNotNull(url)) {
			url=StringUtil.formateUrl(url);
			AWLog.i("load url :"+url);
			InputStream stream = null;
			try {
				ArrayList<DalvonixCategory> beans=null;
				DalvonixCategory bean = null;
				int eventType;

				stream = HttpUtils.httpGet(url);
				if(stream==null) return map;
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(stream, "UTF-8");
				eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
						case XmlPullParser.END_DOCUMENT:
							break;

						case XmlPullParser.START_TAG:
							{
								// Each picturesource element starts a new category, and its
								// section attribute picks the list it will join. A missing
								// attribute goes to "Category", a known section reuses its list,
								// and a new one is appended to tags. Example: sections null, "A",
								// null give tags My, Category, A.
								if( "picturesource".equals(pullParser.getName())){
									bean=new DalvonixCategory();
									String section=pullParser.getAttributeValue(null, "section");
									if(section==null) {
										if (!tags.contains("Category")) {
											tags.add("Category");
											beans = new ArrayList<DalvonixCategory>();
											data.put("Category", beans);
										}else{
											beans=data.get("Category");
										}
									}else if(data.containsKey(section)){
										beans=data.get(section);
									}else{
										tags.add(section);
										beans=new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
									bean.setSection(section);
								}
								// Child elements outside a picturesource are skipped because bean
								// is null there. The picturesource tag itself matches none of the
								// field names below.
								if(bean==null)break;
								if( "title".equals(pullParser.getName())){
									bean.setTitle(pullParser.nextText());
								}else
								if( "description".equals(pullParser.getName())){
									bean.setDescription(pullParser.nextText());
								}else
								if( "query".equals(pullParser.getName())){
									bean.setQuery(pullParser.nextText());
								}else
								if( "provider".equals(pullParser.getName())){
									bean.setProvider(pullParser.nextText());
								}else
								if( "cover".equals(pullParser.getName())){
									bean.setCover(pullParser.nextText());
								}else
								if( "sourceurl".equals(pullParser.getName())){
									bean.setSourceurl(pullParser.nextText());
								}else
								if( "channelid".equals(pullParser.getName())){
									bean.setChannelid(pullParser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// The finished category joins the list chosen at its start tag.
							// Clearing bean stops later stray children from writing into it.
							if ("picturesource".equals(pullParser.getName())) {
								beans.add(bean);
								bean=null;
							} 
							break;
					}
					eventType = pullParser.next();
				}
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(stream);
			}
		}
		
		return map;
	}
	
	
	
	/**
	 * Returns null when the stream is null or on a URL, parser or IO exception, and otherwise
	 * returns a list that may be empty. Callers must therefore tell null apart from empty. Other
	 * runtime exceptions propagate after the stream is closed.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url){
		ArrayList<WallpaperBean> beans=null;
		WallpaperBean bean = null;
		int eventType;

		InputStream stream = null;
		try {
			stream = HttpUtils.httpGet(url);
			if(stream==null) return null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(stream, "UTF-8");
		eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// getEventType reports START_DOCUMENT first, so the list exists before any
					// picture is added. A feed with no picture elements yields an empty list.
					beans=new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.END_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					{
						if( "picture".equals(pullParser.getName())){
							bean = new WallpaperBean();
						}
						if(bean==null)break;
						if( "thumbnail".equals(pullParser.getName())){
							bean.thumbnail = StringUtil.reDoUrl(pullParser.nextText(), "s240");
						}else
						if( "fullpic".equals(pullParser.getName())){
							// The size argument is "s" joined with DalvonixApp.DH, so a DH of 1280
							// passes "s1280"; thumbnails always use "s240".
							bean.fullpic = StringUtil.reDoUrl(pullParser.nextText(), "s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(pullParser.getName())) {
						beans.add(bean);
						bean=null;
					} 
					break;
			}
			eventType = pullParser.next();
		}
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(stream);
		}

		return beans;
	}

	/**
	 * Parses the response as an integer only when it is shorter than ten characters, which caps it
	 * at nine digits and keeps it within int range. Example: " 12\n" gives 12. A null, long or
	 * non-numeric response gives 0.
	 */
	public static int LoadPageCount(String createUrl) {
		String ret=HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+ret);
		if(ret!=null&&ret.length()<10) {
			try {
				return Integer.parseInt(ret.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Close errors are swallowed so that a finally block cannot replace the caller's return value
	 * with an exception.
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
