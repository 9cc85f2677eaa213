/*
 * Fetches XML or plain text over HTTP and turns it into in-memory models: a map of categories
 * grouped into tabs, a list of wallpaper entries, or a page count. Both XML readers walk
 * XmlPullParser events the same way. A start tag opens a bean, child elements fill its fields, and
 * the matching end tag appends it to the current list. getCategoryList always returns a map seeded
 * with a fixed "My" tab, even when the request fails, while GetImageList returns null on a missing
 * stream or on any caught error. Streams are closed through closeQuietly in finally blocks.
 */
package com.dalvonix.baseballwallpapers;

import android.util.Xml;

import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.WallpaperBean;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	 /**
	 * 获取首页类目情况
	 * 
	 * @param url
	 *            请求的URL
	 */
	@SuppressWarnings("unchecked")
	public static HashMap getCategoryList(String url) {
		// Section names in order of first appearance, with "My" always first; callers need this
		// list for tab order because the HashMap below keeps none.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");//添加固定栏目
		HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		//添加固定栏目内容
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac1 = new DalvonixCategory();
		ac1.setTitle("Favorites");
		cate.add(ac1);
		DalvonixCategory ac2 = new DalvonixCategory();
		ac2.setTitle("History");
		cate.add(ac2);
		data.put("My", cate);
		// Raw result map with two keys: "tags" holds the ordered section names and "data" maps
		// each name to its category list.
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		// When StringUtil.isNotNull rejects the URL, the map goes back holding only the fixed "My"
		// entries.
		if (StringUtil.isNotNull(url)) {
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :" + s);
			// 返回结果
			InputStream is = null;
			try {
				XmlPullParser pullParser;
				ArrayList<DalvonixCategory> beans = null;
				DalvonixCategory bean = null;
				is = HttpUtils.httpGet(s);
				if (is != null) {
					pullParser = Xml.newPullParser();
					pullParser.setInput(is, "UTF-8"); // 为xml设置要解析的xml数据
					int eventType = pullParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:

							break;
						case XmlPullParser.START_TAG:
							
							// Each picturesource starts a new bean and chooses its target list by
							// the section attribute, creating the list the first time a section is
							// seen; for example, two untagged sources followed by one with
							// section="Teams" give tags [My, Category, Teams].
							if ("picturesource".equals(pullParser.getName())) {
								bean = new DalvonixCategory();
								String section = pullParser.getAttributeValue(null,"section");//能够读取到选项条件
								if(section==null){//如果为空，默认为category
									if(tags.contains("Category")){
										beans = data.get("Category");
									}else{
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									}
								}else{
									if(data.containsKey(section)){
										beans = data.get(section);
									}else{
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}
								// Beans filed under "Category" because they had no attribute keep
								// a null section.
								bean.setSection(section);
							}
							// Child elements count only while a picturesource is open; nextText
							// consumes the element's text and its end tag, so those end tags never
							// reach the END_TAG case.
							if (bean != null) {
								if ("title".equals(pullParser.getName())) {
									bean.setTitle(pullParser.nextText());
								} else if ("description".equals(pullParser.getName())) {
									bean.setDescription(pullParser.nextText());
								} else if ("query".equals(pullParser.getName())) {
									bean.setQuery(pullParser.nextText());
								} else if ("provider".equals(pullParser.getName())) {
									bean.setProvider(pullParser.nextText());
								} else if ("cover".equals(pullParser.getName())) {
									bean.setCover(pullParser.nextText());
								} else if ("sourceurl".equals(pullParser.getName())) {
									bean.setSourceurl(pullParser.nextText());
								} else if ("channelid".equals(pullParser.getName())) {
									bean.setChannelid(pullParser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(pullParser.getName())) {
								// The bean goes into the list chosen at its start tag, and
								// clearing it stops child tags outside a picturesource from being
								// recorded.
								beans.add(bean);
								bean = null;
							}
							break;
						}
						eventType = pullParser.next();
					}
				}
				
			}catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
		}
		return map;
	}
	
	/**
	 * 首页选择集合信息
	 * 
	 * @param url
	 *            请求的URL
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		// 返回结果
		InputStream is = null;
		try {
			XmlPullParser pullParser;
			ArrayList<WallpaperBean> beans = null;
			WallpaperBean bean = null;
			is = HttpUtils.httpGet(url);
			if (is == null) {
				return null;
			} else {
				pullParser = Xml.newPullParser();
				pullParser.setInput(is, "UTF-8"); // 为xml设置要解析的xml数据
				int eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the parser's first event, so the list exists before
						// any picture is added; a feed with no picture elements yields an empty
						// list rather than null.
						beans = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						if ("picture".equals(pullParser.getName())) {
							bean = new WallpaperBean();
						}
						if (bean != null) {
							if ("thumbnail".equals(pullParser.getName())) {
								// Thumbnails use the size token "s240"; full pictures use "s" plus
								// DalvonixApp.DH, e.g. DH 800 gives "s800".
								bean.thumbnail = StringUtil.reDoUrl(pullParser.nextText(), "s240");
							}else if("fullpic".equals(pullParser.getName())){
								bean.fullpic= StringUtil.reDoUrl(pullParser.nextText(),"s"+DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picture".equals(pullParser.getName())) {
							// Each finished picture is appended, then cleared so thumbnail or
							// fullpic tags outside a picture are skipped.
							beans.add(bean);
							bean = null;
						}
						break;
					}
					eventType = pullParser.next();
				}
			}
			// A MalformedURLException is swallowed and falls through to the final return null, the
			// same result as parse and IO errors.
			return beans;
		} catch (MalformedURLException e) {
			
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(is);
		}
		return null;
	}

	/**
	 * Errors from close are ignored so they cannot replace the caller's return value or exception.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/***
	 * 对应的集合信息的个数
	 * 
	 * @param createUrl
	 */
	public static int LoadPageCount(String createUrl) {
		int pc = 0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		// Only bodies shorter than 10 characters are parsed, so a longer page is treated as no
		// count; for example, "42\n" gives 42, while null, "abc" or a long body gives 0.
		if (result != null && result.length()<10) {
			try {
				pc = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				AWLog.e(e.getMessage());
			}
		}
		return pc;
	}

	
}
