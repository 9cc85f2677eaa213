/*
 * Fetches XML feeds over HTTP and pull-parses them into wallpaper data: getCategoryList builds the
 * category menu, GetImageList builds one page of pictures, and LoadPageCount reads a plain-text
 * page total. getCategoryList returns a raw HashMap whose "tags" entry lists section names in
 * first-seen order and whose "data" entry maps each name to its categories. That map is seeded
 * with a "My" section holding Favorites and History before any network access. The methods share
 * no state.
 */
package com.dalvonix.funnyanimalwallpapers;

import android.util.Xml;

import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.HttpUtils;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	/**
	 * The seeded map is returned even when url is empty, the stream is null or parsing throws; on
	 * an exception, categories already added stay in place because the error is only logged.
	 */
	public static HashMap getCategoryList(String url){

		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");

		HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>();

		ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory> ();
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

		if(StringUtil.isNotNull(url)) {
			url = StringUtil.formateUrl(url);
			AWLog.i("load url :" + url);
			ArrayList<DalvonixCategory> list = null;
			DalvonixCategory newsbean = null;
			try {
				InputStream mInputStream = HttpUtils.httpGet(url);
				if(mInputStream==null){
					return map;
				}

				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(mInputStream, "UTF-8");
				int event = parser.getEventType();
				while(event != XmlPullParser.END_DOCUMENT)
				{
					switch(event)
					{
					case XmlPullParser.START_DOCUMENT: 
						break;
					case XmlPullParser.START_TAG:
						if("picturesource".equals(parser.getName()))  
						{
							// A picturesource start tag opens a new category, and its section
							// attribute picks the list it will join. A missing section goes to
							// "Category", created on first use; an unseen section is appended to
							// tags. Example: sections null, "Dogs", null give tags My, Category,
							// Dogs, with two entries under Category.
							newsbean = new DalvonixCategory();

							String section = parser.getAttributeValue(null, "section");
							if(section==null) {
								if(!tags.contains("Category")) {
									tags.add("Category");
									list = new ArrayList<DalvonixCategory>();
									data.put("Category", list);
								}
								else {
									list = data.get("Category");
								}
							}
							else if(data.containsKey(section)) {
								list = data.get(section);
							}
							else {
								tags.add(section);
								list = new ArrayList<DalvonixCategory>();
								data.put(section, list);
							}

							newsbean.setSection(section);
						}
						// Child tags outside a picturesource element are skipped because newsbean
						// is null there.
						if(newsbean==null) break;
						if("title".equals(parser.getName()))  
						{
							newsbean.setTitle(parser.nextText()); //获取标题  
						}
						else if ("description".equals(parser.getName()))
						{
							newsbean.setDescription(parser.nextText());
						}
						else if ("query".equals(parser.getName()))
						{
							newsbean.setQuery(parser.nextText());
						}
						else if ("provider".equals(parser.getName()))
						{
							newsbean.setProvider(parser.nextText()); 
						}
						else if ("cover".equals(parser.getName()))
						{
							newsbean.setCover(parser.nextText()); 
						}
						else if ("sourceurl".equals(parser.getName()))
						{
							newsbean.setSourceurl(parser.nextText()); 
						}
						else if("channelid".equals(parser.getName()))  
						{
							newsbean.setChannelid(parser.nextText()); 
						}
						break;
					case XmlPullParser.END_TAG:
						if("picturesource".equals(parser.getName()))
						{
							// The finished category joins the list chosen at its start tag;
							// clearing newsbean keeps later fields from being written into it.
							list.add(newsbean);
							newsbean=null;
						}
						break;
					}
					event = parser.next(); //进入下一个元素并触发相应事件  

				}

			} catch (Exception e) {
				AWLog.e(e.getMessage());
			}
		}
		
		return map;
	}

	/**
	 * Returns null when the stream is null or on URL, XML or IO errors. The list is created at
	 * START_DOCUMENT, so a document with no picture elements yields an empty list.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String createUrl){

		WallpaperBean newsbean=null;
		ArrayList<WallpaperBean> list=null;

		InputStream mInputStream = null;
		try {
			mInputStream = HttpUtils.httpGet(createUrl);
			if(mInputStream==null){
				return list;
			}

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(mInputStream, "UTF-8");   
			int event = parser.getEventType();//获取触发的事件  
			while(event != XmlPullParser.END_DOCUMENT)  
			{  
				switch(event)
				{
				case XmlPullParser.START_DOCUMENT: 
					list = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if("picture".equals(parser.getName()))  
					{
						newsbean = new WallpaperBean();
					}
					if(newsbean==null) break;
					if("thumbnail".equals(parser.getName()))  
					{
						// The thumbnail URL goes through StringUtil.reDoUrl with the fixed token
						// "s240". The fullpic URL gets "s" plus DalvonixApp.DH, so a DH of 1280
						// passes "s1280".
						newsbean.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");

					}
					else if ("fullpic".equals(parser.getName()))
					{
						newsbean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
					}
					break;
					
				case XmlPullParser.END_TAG:  
					if("picture".equals(parser.getName()))  
					{
						list.add(newsbean);  
						newsbean=null;  
					}  
					break; 
				}  
				event = parser.next(); //进入下一个元素并触发相应事件  
			}   

		}catch (MalformedURLException e) {  
			list=null;
		} catch (XmlPullParserException e) {  
			list=null;
		} catch (IOException e) {  
			list=null;
		} finally {
			// Runs on every path, including early returns and caught errors; a failure while
			// closing is ignored.
			if(mInputStream != null){
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
		}   
		return list;    
	}


	/**
	 * Returns 0 when the response is null, 10 or more characters long, or not an integer. Example:
	 * " 12\n" is 4 characters, trims to "12" and gives 12; "1234567890" is 10 characters and gives
	 * 0.
	 */
	public static int LoadPageCount(String createUrl){

		int count=0;
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result!=null && result.length()<10) {
			try {
				count = Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
		}

		return count;
	}

}
