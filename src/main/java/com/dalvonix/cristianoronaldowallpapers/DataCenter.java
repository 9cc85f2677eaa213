/*
 * Fetches XML feeds over HTTP and turns them into app data: a flat list of wallpapers, a sectioned
 * map of categories, or a page count. The two parsers work the same way. An XmlPullParser reads
 * the stream, a new bean is opened at a container start tag, its fields are filled from child tags
 * via nextText, and the bean is added to a list at the matching end tag. Streams are closed in
 * finally blocks through closeQuietly, on success and on failure alike.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.util.Xml;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.WallpaperBean;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.HttpUtils;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * Returns null when the request gives no stream or any parse or IO error occurs; otherwise
	 * returns the pictures in document order. An empty feed gives an empty list, because the list
	 * is created at START_DOCUMENT.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {
		ArrayList<WallpaperBean> list = null;
		InputStream in = null;
		try {
			WallpaperBean tempItem = null;
			in = HttpUtils.httpGet(url);
			if(in == null)
				return null;
			
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");
			int evtType = xmlPullParser.getEventType();

			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if("picture".equals(xmlPullParser.getName())) {
						tempItem = new WallpaperBean();
					}
					// A non-null tempItem means the parser is inside a picture element, so
					// thumbnail or fullpic tags outside one are ignored.
					if(tempItem != null) {
						if("thumbnail".equals(xmlPullParser.getName())) {
							// nextText consumes up to the matching end tag. Thumbnails get the
							// size token s240; fullpic gets "s" plus DalvonixApp.DH, so a DH of 800
							// gives "s800".
							tempItem.thumbnail = StringUtil.reDoUrl(xmlPullParser.nextText(),"s240");
						} else if("fullpic".equals(xmlPullParser.getName())){
							tempItem.fullpic =StringUtil.reDoUrl(xmlPullParser.nextText(),"s"+DalvonixApp.DH);
						} 
					}
					break;
				case XmlPullParser.END_TAG:
					if("picture".equals(xmlPullParser.getName())) {
						// Each bean is added once, and tempItem is then reset, so child tags that
						// appear later outside a picture are skipped.
						list.add(tempItem);
						tempItem = null;
					}
					break;
				}
				evtType=xmlPullParser.next();
			}

			return list;
		} catch (MalformedURLException e) {
			return null;

		} catch (XmlPullParserException e) {
			return null;

		} catch (IOException e) {
			return null;

		} finally {
			// Also runs on the early return when in is null, which closeQuietly tolerates.
			closeQuietly(in);
		}
	}
	
	/**
	 * Close errors are swallowed because the method's result is already decided by then.
	 */
	private static void closeQuietly(InputStream in) {
		if(in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	/***
	 * category all kind list
	 * @param url
	 * @return map with the section "tags" and the categories per section under "data"
	 */
	public static HashMap getCategoryList(String url) {
		// The "My" section with Favorites and History is built before any loading, so callers get
		// a usable map even when url is empty or loading fails. tags keeps the section order,
		// while data is keyed by section name.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap<String,ArrayList<DalvonixCategory>> dataList = new HashMap<String,ArrayList<DalvonixCategory>>();
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac = new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac); 
		ac = new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		
		dataList.put("My", cate);
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", dataList);
		// The network part runs only when StringUtil.isNotNull accepts the url.
		if(StringUtil.isNotNull(url)) {
			String loadUrl = StringUtil.formateUrl(url);
			AWLog.i("load url :"+loadUrl);
			InputStream in = null;
			try {
				ArrayList<DalvonixCategory> list = null;
				DalvonixCategory tempItem = null;
				in = HttpUtils.httpGet(loadUrl);
				if(in != null) {
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(in, "UTF-8");
					int evtType = xmlPullParser.getEventType();
		
					while (evtType != XmlPullParser.END_DOCUMENT) {
						switch (evtType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if("picturesource".equals(xmlPullParser.getName())) {
								tempItem = new DalvonixCategory();
								String section = xmlPullParser.getAttributeValue(null, "section");
								// sources without a section go into "Category"
								if(section == null) {
									if(!tags.contains("Category")){
										tags.add("Category"); 
										list =  new ArrayList<DalvonixCategory>();
										dataList.put("Category", list);
									} else {
										list = dataList.get("Category");
									}
									
								} else {
									// A section name is appended to tags the first time it is
									// seen, so tags lists sections in order of first appearance. A
									// source whose section is "My" joins the built-in list after
									// History.
									if(dataList.containsKey(section)) {
										list = dataList.get(section);
									} else {
										tags.add(section);
										list = new ArrayList<DalvonixCategory>();
										dataList.put(section, list);
									}
								}
								// The section is stored as read, so sources filed under "Category"
								// keep a null section.
								tempItem.setSection(section); 
							}
							if(tempItem != null) {
								if("title".equals(xmlPullParser.getName())) {
									tempItem.setTitle(xmlPullParser.nextText());
								} else if("description".equals(xmlPullParser.getName())){
									tempItem.setDescription(xmlPullParser.nextText());
								} else if("query".equals(xmlPullParser.getName())) {
									tempItem.setQuery(xmlPullParser.nextText());
								} else if("provider".equals(xmlPullParser.getName())){
									tempItem.setProvider(xmlPullParser.nextText());
								} else if("cover".equals(xmlPullParser.getName())) {
									tempItem.setCover(xmlPullParser.nextText());
								} else if("sourceurl".equals(xmlPullParser.getName())){
									tempItem.setSourceurl(xmlPullParser.nextText());
								} else if("channelid".equals(xmlPullParser.getName())) {
									tempItem.setChannelid(xmlPullParser.nextText());
								} 
							}
							break;
						case XmlPullParser.END_TAG:
							
							if("picturesource".equals(xmlPullParser.getName())) {
								
								// Adds to the section list chosen at the matching picturesource
								// start tag.
								list.add(tempItem);
								tempItem = null;
							
							}
							
							break;
						}
						evtType=xmlPullParser.next();
					}
				}
			} catch (Exception e) {
				// Any exception is logged, and the map still returns whatever sources were parsed
				// before the failure.
				AWLog.e(e.getMessage());
			
			} finally {
				closeQuietly(in);
			}
		}
		return map;
	}
	 
	/**
	 * Expects the response body to be a bare number. A null response, one of 10 or more
	 * characters, or a non-numeric one gives 0. For example, " 12\n" trims to "12" and returns 12,
	 * while "abc" returns 0.
	 */
	public static int LoadPageCount(String url) {
		int pageCount = 0;
		String result = HttpUtils.requestXML(url);
		AWLog.i("result:"+result);
		if(result != null && result.length() < 10) {
			try {
				pageCount = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				pageCount = 0;
			}
		}
		
		return pageCount;
	}
	
	 
}
