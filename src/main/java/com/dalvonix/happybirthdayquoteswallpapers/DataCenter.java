/*
 * Downloads XML feeds over HTTP through HttpUtils and turns them into app data with Android's pull
 * parser. GetImageList maps each picture element to a WallpaperBean. LoadPageCount reads a short
 * plain-number reply as a page count. getCategoryList groups picturesource elements into named
 * sections behind a fixed My group. The three static methods share no state; each opens its own
 * stream and returns a fresh result.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.util.Xml;

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.WallpaperBean;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.HttpUtils;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	/**
	 * Returns null when the stream cannot be opened or when an XML, URL or I/O error is caught,
	 * while a feed with no pictures gives an empty list. The finally block closes any stream that
	 * was opened, including on the early null return.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url){
		InputStream io = null;
		try {
        	ArrayList<WallpaperBean> list= null;
        	WallpaperBean bb = null;
			io = HttpUtils.httpGet(url);
			if(io!=null){
				list = new ArrayList<WallpaperBean>();
				XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
	            parser.setInput(io, "UTF-8");               //设置输入流 并指明编码方式               
	            int eventType = parser.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	            	switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						list = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						// A picture start tag opens a new bean; child tags seen while no bean is
						// open hit the break below, so a thumbnail or fullpic outside a picture
						// element is ignored.
						if("picture".equals(parser.getName())){
							bb = new WallpaperBean();
						}
						if(bb == null){
							break;
						}
						if("thumbnail".equals(parser.getName())){
							// Thumbnails always use the fixed "s240" argument, while full pictures
							// use "s" plus DalvonixApp.DH.
							bb.thumbnail =StringUtil.reDoUrl(parser.nextText(), "s240");
						}else if("fullpic".equals(parser.getName())){
							bb.fullpic =StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
						}
						break;
					case XmlPullParser.END_TAG:
						// The bean is added only on the closing picture tag and then cleared, so a
						// picture lacking a thumbnail or fullpic is still added with that field
						// untouched.
						if("picture".equals(parser.getName())){
							list.add(bb);
							bb = null;
						}
						break;
					default:
						break;
					}
	            	eventType = parser.next();
	            }
	        } else {                                        //这是当输入流出错时
	        	return null;
	        }
			return list;
		} catch (MalformedURLException e1) {
		} catch (XmlPullParserException e) {
		} catch (IOException e1) {
		} finally {
			if(io != null){
				try {
					io.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * The reply is parsed only when it is shorter than 10 characters; for example a space, 12 and
	 * a newline trim and parse to 12, while a null, longer or non-numeric reply gives 0.
	 */
	public static int LoadPageCount(String path){
		String result = HttpUtils.requestXML(path);
		AWLog.i("result:"+result);
		if(result!=null){
			if(result.length()<10){
				try {
					return Integer.parseInt(result.trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Returns a raw map with two entries: "tags", the section names in first-seen order starting
	 * with My, and "data", mapping each name to its category list. The My group with Favorites and
	 * History is built before any download, so a null url, a failed stream or a parse error still
	 * returns it, and an exception mid-parse keeps every category added so far.
	 */
	public static HashMap getCategoryList(String url){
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
		HashMap hashmap = new HashMap();
		hashmap.put("tags", tags);
		hashmap.put("data", data);
		if(StringUtil.isNotNull(url)){
			String url2 = StringUtil.formateUrl(url);
			AWLog.i("load url :"+url2);
	    	try {
	        	DalvonixCategory st= null;
	        	cate=null;
				InputStream io = HttpUtils.httpGet(url2);
				if(io!=null){
					XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		            parser.setInput(io, "UTF-8");               //设置输入流 并指明编码方式               
		            int eventType = parser.getEventType();
		            while (eventType != XmlPullParser.END_DOCUMENT) {
		            	switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if("picturesource".equals(parser.getName())){
								st = new DalvonixCategory();
								// Without a section attribute the source goes to a Category group,
								// created and appended to tags once. A named section reuses its
								// list if present, so a section called My joins Favorites and
								// History; otherwise it is appended to tags as a new group.
								String section = parser.getAttributeValue(null, "section");
								if(section==null){
									if(!tags.contains("Category")){
										tags.add("Category");
										cate = new ArrayList<DalvonixCategory>();
										data.put("Category", cate);
									}else{
										cate = data.get("Category");
									}
								}else{
									if(data.containsKey(section)){
										cate = data.get(section);
									}else{
										tags.add(section);
										cate = new ArrayList<DalvonixCategory>();
										data.put(section, cate);
									}
								}
								st.setSection(section);
							}
							if(st==null){
								break;
							}
							if("title".equals(parser.getName())){
								st.setTitle(parser.nextText());
							}else if("description".equals(parser.getName())){
								st.setDescription(parser.nextText());
							}else if("query".equals(parser.getName())){
								st.setQuery(parser.nextText());
							}else if("provider".equals(parser.getName())){
								st.setProvider(parser.nextText());
							}else if("cover".equals(parser.getName())){
								st.setCover(parser.nextText());
							}else if("sourceurl".equals(parser.getName())){
								st.setSourceurl(parser.nextText());
							}else if("channelid".equals(parser.getName())){
								st.setChannelid(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if("picturesource".equals(parser.getName())){
								cate.add(st);
								st = null;
							}
							break;
						default:
							break;
						}
		            	eventType = parser.next();
		            }
		        } else {                                        //这是当输入流出错时
		        	return hashmap;
		        }
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			}
		}
		return hashmap;
	}

}
