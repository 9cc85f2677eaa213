/*
 * Fetches XML or plain text over HTTP and turns it into wallpaper lists, category groupings or a
 * page count. GetImageList and getCategoryList both read the response stream with an
 * XmlPullParser, create one object when an element opens, fill it from child tags and add it to a
 * list when that element closes. LoadPageCount instead takes the whole response as a string and
 * reads it as one number. The two parsing methods release their stream through closeQuietly in a
 * finally block, so the stream is closed on success, on error and on early return.
 */
package com.dalvonix.lomowallpapers;

import android.util.Xml;

import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.WallpaperBean;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.HttpUtils;
import com.dalvonix.lomowallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	/**
	 * Returns null when no stream comes back or when a malformed URL, parse or IO error occurs;
	 * otherwise it returns the list, which is empty if the document has no picture elements.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url)
	{
		 InputStream is = null;
		 try {
			 is = HttpUtils.httpGet(url);
			
			ArrayList<WallpaperBean> datalist = null;
			WallpaperBean bean = null;
			if(is==null)
				return null;
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// END_TAG tries to add to it.
					datalist = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
				if ("picture".equals(parser.getName())) {
						
						bean = new WallpaperBean();
					}
				// bean is non-null only between a picture's start and end tags, so thumbnail or
				// fullpic tags outside a picture are ignored.
				if(bean!=null)
				{
					if ("thumbnail".equals(parser.getName())) {

						// nextText reads the text and leaves the parser on this tag's END_TAG, so
						// the following next() moves past it without extra handling.
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText() ,"s240");

					}else if("fullpic".equals(parser.getName()))
					{
						bean.fullpic = StringUtil.reDoUrl(parser.nextText() ,"s"+ DalvonixApp.DH);
					}
				}

					break;
				case XmlPullParser.END_TAG:
					
					if ("picture".equals(parser.getName())) {
							
							datalist.add(bean);
						
							// Clearing the bean stops later child tags from changing a picture
							// that has already been added.
							bean = null;
						}
					
				}
				eventType = parser.next();
			}

			return datalist;
		} catch (MalformedURLException e) {

		} catch (XmlPullParserException e) {

		} catch (IOException e) {

		} finally {
			closeQuietly(is);
		}
		return null;
	}
	
	
	
	
	/**
	 * Always returns a map, even for an empty url or a failed load, so callers get at least the
	 * "My" tab. "tags" holds section names in first-seen order and "data" maps each name to its
	 * categories.
	 */
	public static HashMap getCategoryList(String url)
	{
		

		ArrayList<String> list=new ArrayList<String>();
		list.add("My");
		HashMap<String,ArrayList<DalvonixCategory>> data= new HashMap<String,ArrayList<DalvonixCategory>>();
		
		
		ArrayList<DalvonixCategory> cate=new ArrayList<DalvonixCategory>();
		
		DalvonixCategory ac=new DalvonixCategory();
		ac.setTitle("Favorites");
		cate.add(ac);
		ac=new DalvonixCategory();
		ac.setTitle("History");
		cate.add(ac);
		data.put("My", cate);
		
		
		HashMap map=new HashMap();
		map.put("tags", list);
		map.put("data", data);
		if(StringUtil.isNotNull(url))
		{
				url=StringUtil.formateUrl(url);
				AWLog.i("load url :"+ url);
		InputStream is = null;
		try {
				
				is = HttpUtils.httpGet(url);
				if (is != null){
				ArrayList<DalvonixCategory> datalist = null;
				DalvonixCategory bean = null;
				 
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						
						
						break;
					case XmlPullParser.START_TAG:
					if ("picturesource".equals(parser.getName())) {
							
							bean = new DalvonixCategory();
							
							
							
								// A source with no section attribute goes under "Category". For
								// example, a source with section "Nature" followed by one with
								// none gives the tags My, Nature, Category. A section named "My"
								// is appended after Favorites and History.
								String section=parser.getAttributeValue(null, "section");
								// sources without a section are grouped under "Category"
								if(section==null)
								{
									if(!list.contains("Category"))
									{
										list.add("Category");
										datalist = new ArrayList<DalvonixCategory>();
										data.put("Category", datalist);
									}else
									{
										datalist=data.get("Category");
									}
								}else
								{
									if(data.containsKey(section))
									{
											datalist=data.get(section);
									}else
									{
										
											list.add(section);
											datalist = new ArrayList<DalvonixCategory>();
											data.put(section, datalist);
										
										
									}
								}
								// The stored section stays null for sources grouped under
								// "Category".
								bean.setSection(section);
							
						}
					if(bean!=null)
					{
						if ("title".equals(parser.getName())) {

							bean.setTitle( parser.nextText());

						}else if("description".equals(parser.getName()))
						{
							bean.setDescription(parser.nextText());
						}else if("query".equals(parser.getName()))
						{
							bean.setQuery(parser.nextText());
						}else if("provider".equals(parser.getName()))
						{
							bean.setProvider(parser.nextText());
						}else if("cover".equals(parser.getName()))
						{
							bean.setCover(parser.nextText());
						}else if("sourceurl".equals(parser.getName()))
						{
							bean.setSourceurl(parser.nextText());
						}else if("channelid".equals(parser.getName()))
						{
							bean.setChannelid(parser.nextText());
						}
						
					}

						break;
					case XmlPullParser.END_TAG:
						
						if ("picturesource".equals(parser.getName())) {
								
								// datalist is still the list chosen at this source's start tag,
								// because the same variable is used for its child tags and its
								// close.
								datalist.add(bean);
							
								bean = null;
							}
						
					}
					
					eventType = parser.next();
				  }

				}
				
					
					
					
				}catch (Exception e) {

					// Any failure is only logged, and the map keeps whatever sources were parsed
					// before it.
					AWLog.e(e.getMessage());
				} finally {
					closeQuietly(is);
				}
		}
		
		
		 return map;
	}
	
	private static void closeQuietly(InputStream is)
	{
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static int LoadPageCount(String createUrl)
	{
		
		
		// Only responses shorter than 10 characters, counted before trimming, are parsed. A null,
		// longer or non-numeric response gives 0. For example, " 12\n" trims to 12, and any longer
		// page gives 0.
		String result=HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result!=null&&result.length()<10)
		{
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}else
		{
			return 0;
		}
		
	}
	
	
}
