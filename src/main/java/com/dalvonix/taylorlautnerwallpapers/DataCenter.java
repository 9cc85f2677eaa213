/*
 * Fetches XML feeds over HTTP and turns them, with an Android pull parser, into a sectioned
 * category map, a list of wallpapers or a page count. getCategoryList always returns a map whose
 * "tags" entry lists section names in order and whose "data" entry maps each name to its
 * categories, seeded with a "My" section of Favorites and History. GetImageList builds a
 * WallpaperBean for each picture element and rewrites its image URLs with a size token. Each
 * method is static and shares no state, and opened streams are closed through closeQuietly in the
 * finally blocks.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.util.Xml;

import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.WallpaperBean;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.HttpUtils;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	
	/**
	 * 获取相关的图片分类
	 */
	public static HashMap getCategoryList(String url){
		// The order of tags is the display order of sections, so "My" always comes first and
		// remote sections follow in first-seen order.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap data=new HashMap();
		ArrayList<DalvonixCategory> cate=new ArrayList<DalvonixCategory>();
		DalvonixCategory ac=new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac=new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);
		HashMap ret=new HashMap();
		ret.put("tags", tags);
		ret.put("data", data);
		// When the url check fails, the result holds only the local "My" section.
		if(StringUtil.isNotNull(url)){
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			InputStream is = null;
			try {
				DalvonixCategory bean = null;
				ArrayList<DalvonixCategory> list=null;
				is = HttpUtils.httpGet(url);
				if (null != is) {
					XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
					parser.setInput(is, "UTF-8"); // 设置输入流
					int eventType = parser.getEventType();
					
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// A picturesource start picks the target list: with no section
							// attribute it goes to "Category", created on first use, otherwise to
							// the named section, created and appended to tags if new; sections A,
							// none, A give tags My, A, Category.
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								String section=parser.getAttributeValue(null,"section");

								if(section==null){
									if(!tags.contains("Category")){
										tags.add("Category");
										list=new ArrayList<DalvonixCategory>();
										data.put("Category", list);
									}else{
										list=(ArrayList<DalvonixCategory>)data.get("Category");
									}
								}else{
									if(data.containsKey(section)){
										list=(ArrayList<DalvonixCategory>)data.get(section);
									}else{
										tags.add(section);
										list=new ArrayList<DalvonixCategory>();
										data.put(section, list);
									}
								}
								bean.setSection(section);
							}
							// Children are read only inside a picturesource; nextText leaves the
							// parser on the child's end tag and the next() below steps past it, so
							// those end tags never reach the END_TAG case.
							if (null != bean) {
								if ("title".equals(parser.getName())) {
									bean.setTitle(parser.nextText());
								}else if("description".equals(parser.getName())){
									bean.setDescription(parser.nextText());
								}else if("query".equals(parser.getName())){
									bean.setQuery(parser.nextText());
								}else if("provider".equals(parser.getName())){
									bean.setProvider(parser.nextText());
								}else if("cover".equals(parser.getName())){
									bean.setCover(parser.nextText());
								}else if("sourceurl".equals(parser.getName())){
									bean.setSourceurl(parser.nextText());
								}else if("channelid".equals(parser.getName())){
									bean.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// The bean is stored only on its closing tag and then cleared, so
								// tags after it are ignored until the next picturesource.
								list.add(bean);
								bean = null;
							}
							break;
						}
						
						eventType = parser.next();
					}
					
				}
				
			} catch (Exception e) {
				// Any failure is only logged; categories added before it stay in the returned map.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(is);
			}
			
		}
		
		return ret;
	}
	
	
	/**
	 * The argument is the feed URL handed to httpGet; the result is null when no stream arrives or
	 * parsing or reading fails.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String xml) {
		InputStream is = null;
		try {
			ArrayList<WallpaperBean> list = null;
			WallpaperBean bean = null;
			is = HttpUtils.httpGet(xml);
			if (null == is)
				return null;
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(is, "UTF-8"); // 设置输入流

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event getEventType reports, so the list exists
					// before any picture end tag adds to it.
					list = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if (null != bean) {
						if ("thumbnail".equals(parser.getName())) {
							// Thumbnails always get the fixed size token s240, whatever the
							// screen.
							bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
						} else if ("fullpic".equals(parser.getName())) {
							// The size token is "s" followed by DalvonixApp.DH, so a value of 800
							// gives "s800".
							bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						list.add(bean);
						bean = null;
					}
					break;
				}
				eventType = parser.next();
			}
			
			// A document with no picture elements gives an empty list, not null.
			return list;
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
	 * Returns 0 when there is no response or it has 10 or more characters. Shorter non-numeric
	 * text gives 0 too.
	 */
	public static int LoadPageCount(String url){
		String content=HttpUtils.requestXML(url);
		AWLog.i("result:" + content);
		int rlt=0;
        // The length check comes before parsing and trim removes surrounding whitespace, so "5\n"
        // (length 2) becomes 5.
        if(content!=null&&content.length()<10){
            try {
                rlt=Integer.parseInt(content.trim());
            } catch (NumberFormatException e) {
                rlt=0;
            }
        }
		return rlt;
	}
	
	/**
	 * Skips a null stream and ignores errors on close, so callers can call it from finally whether
	 * or not the request succeeded.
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
