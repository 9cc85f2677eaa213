/*
 * Builds category and wallpaper lists from XML fetched over HTTP, and reads a page count from a
 * short text response. getCategoryList seeds a "My" section, then streams picturesource elements
 * into lists grouped by section. GetImageList turns picture elements into WallpaperBean items with
 * rewritten image URLs, and LoadPageCount parses a small integer. Both XML parsers keep one bean
 * in progress: it is created at its opening tag, filled by its child tags and appended at its
 * closing tag.
 */
package com.dalvonix.lovequoteswallpapers;

import android.util.Xml;

import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.WallpaperBean;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.HttpUtils;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
		
	/**
	 * Returns a raw map with two keys. "tags" holds section names in first-seen order, and "data"
	 * maps each name to its list of categories. When StringUtil.isNotNull rejects the url, only
	 * the seeded "My" section with Favorites and History is returned.
	 */
	public static HashMap getCategoryList(String url){
		// "My" is listed first, so the fixed entries lead the section order.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
				
		HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>(); 
		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		DalvonixCategory ac1 = new DalvonixCategory();
		ac1.setTitle("Favorites");
		cate.add(ac1);
		DalvonixCategory ac2 = new DalvonixCategory();
		ac2.setTitle("History");
		cate.add(ac2);
		data.put("My", cate);
		
		HashMap map = new HashMap();
		map.put("tags", tags);
		map.put("data", data);
		
		
		if(StringUtil.isNotNull(url)){
			String s = StringUtil.formateUrl(url);
			AWLog.i("load url :"+s);
			
			InputStream httpStream = null;
			try{
				httpStream = HttpUtils.httpGet(s);
				String section;
				if(httpStream != null){
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(httpStream, "UTF-8");
					DalvonixCategory bean = null;
					ArrayList<DalvonixCategory> beans = null;
					int evtType = pullParser.getEventType();
					while(evtType !=XmlPullParser.END_DOCUMENT ){
						switch(evtType){
							case XmlPullParser.START_TAG:
								if("picturesource".equals(pullParser.getName())){
									bean = new DalvonixCategory();
									
									section = pullParser.getAttributeValue(null, "section");
									// A picturesource with no section attribute goes into a shared
									// "Category" section, which is created and added to tags on
									// first use. For example, sources with no section, then "Top",
									// then no section give tags My, Category, Top.
									if(section == null){
										if(!tags.contains("Category")){
											tags.add("Category");
											beans = new ArrayList<DalvonixCategory>();
											data.put("Category", beans);
										}else{
											beans = data.get("Category");
										}
									}else {
										// A section name already seen reuses its list, so repeated
										// sections merge into one list; a section named "My" adds
										// to the seeded list.
										if(data.containsKey(section)){
											beans = data.get(section);
										}else{
											tags.add(section);
											beans = new ArrayList<DalvonixCategory>();
											data.put(section, beans);
										}
									}
									bean.setSection(section);
								}
								
								// Child tags are read only while a picturesource is open. nextText
								// consumes the element's text, so the loop resumes at that
								// element's end tag.
								if(bean != null){
									if("title".equals(pullParser.getName())){
										bean.setTitle(pullParser.nextText());
									}else if("description".equals(pullParser.getName())) {
										bean.setDescription(pullParser.nextText());
									}else if("query".equals(pullParser.getName())) {
										bean.setQuery(pullParser.nextText());
									}else if("provider".equals(pullParser.getName())) {
										bean.setProvider(pullParser.nextText());
									}else if("cover".equals(pullParser.getName())) {
										bean.setCover(pullParser.nextText());
									}else if("sourceurl".equals(pullParser.getName())) {
										bean.setSourceurl(pullParser.nextText());
									}else if("channelid".equals(pullParser.getName())){
										bean.setChannelid(pullParser.nextText());
									}
								}
								break;
							case XmlPullParser.END_TAG:
								// The closing tag adds the bean to the list chosen at its opening
								// tag and then clears it, so child tags after it are ignored until
								// the next picturesource.
								if("picturesource".equals(pullParser.getName())){
									beans.add(bean);
									bean = null;
								}
								
								break;
							default:
								break;
						}
						evtType = pullParser.next();
					}

				}
			}catch(Exception e){
				// Errors are logged and not rethrown; the map is still returned with whatever was
				// parsed before the failure.
				AWLog.e(e.getMessage());
			}finally{
				if(httpStream != null){
					try {
						httpStream.close();
					} catch (IOException e) {
					}
				}
			}

		}

		
		return map;
	}

	/**
	 * Returns the parsed pictures, or null when the stream is null or a MalformedURLException,
	 * XmlPullParserException or IOException is caught. The stream is closed in every case.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String picurl){
		InputStream httpStream = null;
		try {
			httpStream = HttpUtils.httpGet(picurl);
			if(httpStream==null) return null;
			
			WallpaperBean itemData = null;
			ArrayList<WallpaperBean> itemDataList = null;
			
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(httpStream, "UTF-8");
			int evtType = pullParser.getEventType();
			
			while((evtType !=XmlPullParser.END_DOCUMENT)){
				switch(evtType){
					// The result list is created on START_DOCUMENT, the parser's first event,
					// before any picture can be added.
					case XmlPullParser.START_DOCUMENT:	
						itemDataList = new ArrayList<WallpaperBean>();	
						break;
					case XmlPullParser.START_TAG:
						
						if("picture".equals(pullParser.getName())){
							itemData = new WallpaperBean();
						}
						
						if(itemData == null) break;
						if("thumbnail".equals(pullParser.getName())){
							// Thumbnails are rewritten by StringUtil.reDoUrl with the token
							// "s240", while full pictures use "s" followed by DalvonixApp.DH.
							itemData.thumbnail = StringUtil.reDoUrl(pullParser.nextText(), "s240");
						}else if("fullpic".equals(pullParser.getName())){
							itemData.fullpic = StringUtil.reDoUrl(pullParser.nextText(), "s"+ DalvonixApp.DH);
						}

						
						break;
					case XmlPullParser.END_TAG:
						// As in getCategoryList, each picture is added once at its closing tag and
						// then cleared.
						if("picture".equals(pullParser.getName())){
							
							itemDataList.add(itemData);
							itemData=null;
						}
						
						break;
					default:
						break;
				}
				evtType = pullParser.next();
	        }
			return itemDataList;
		} catch (MalformedURLException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			if(httpStream != null){
				try {
					httpStream.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取页数，响应不是短数字时返回0
	 */
	public static int LoadPageCount(String createUrl){
		String result = HttpUtils.requestXML(createUrl);
		int pageConut = 0;
		AWLog.i("result:"+result);
		// The length check runs on the untrimmed response, so only replies under 10 characters are
		// parsed. "12\n" yields 12, while a longer reply or text such as "none" yields 0.
		if(result != null && result.length() < 10){
			try{
				pageConut = Integer.parseInt(result.trim());
			}catch(NumberFormatException e){
				pageConut = 0;
			}
		}
		return pageConut;
	}
}
