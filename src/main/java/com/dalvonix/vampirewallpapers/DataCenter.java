/*
 * Builds wallpaper category lists and picture lists by fetching XML over HTTP and walking it with
 * a pull parser. getCategoryList returns a raw map with "tags", the ordered section names starting
 * with "My", and "data", mapping each section name to its category list. Favorites and History are
 * put under "My" before any network work, so that map comes back even when the url is empty or
 * loading fails. GetImageList turns each picture element into a WallpaperBean with rewritten
 * thumbnail and full image URLs, and LoadPageCount reads a short numeric reply. Both parsing
 * methods close their stream in a finally block through closeQuietly.
 */
package com.dalvonix.vampirewallpapers;

import android.util.Xml;

import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.WallpaperBean;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.HttpUtils;
import com.dalvonix.vampirewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
	/**
	 * The tags list and the data keys are kept in step: a section name goes into tags exactly when
	 * its list is first put into data.
	 */
	public static HashMap getCategoryList(String url){
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");		
		
		HashMap<String,ArrayList<DalvonixCategory>> data = new HashMap<String,ArrayList<DalvonixCategory>>();
		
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

		// When StringUtil.isNotNull rejects the url, only the built-in My section is returned.
		if(StringUtil.isNotNull(url)){
			String cUrl = StringUtil.formateUrl(url);
			AWLog.i("load url :"+cUrl);
			XmlPullParser xmlPullParser; 
			InputStream inputStream = null;
			try {
				inputStream = HttpUtils.httpGet(cUrl);
				if(inputStream != null){
					xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inputStream,"UTF-8");

					int event = xmlPullParser.getEventType();		 
					DalvonixCategory bean = null;
					ArrayList<DalvonixCategory> cs = null;
					while (event!=XmlPullParser.END_DOCUMENT)   {
						switch (event)  {
						case XmlPullParser.START_TAG:
							// Each picturesource element starts a new category, and its optional
							// section attribute picks the target list. Elements without the
							// attribute share a "Category" section made on first use; for example
							// sections Top, none, Top give tags My, Top, Category with two entries
							// under Top.
							if("picturesource".equals(xmlPullParser.getName())){
								bean = new DalvonixCategory();
								String section = xmlPullParser.getAttributeValue(null,"section");
								if(section == null){
									if(!tags.contains("Category")){
										tags.add("Category");
										cs = new ArrayList<DalvonixCategory>();
										data.put("Category", cs);
									}else{
										cs = data.get("Category");
									}
								}else{
									if(data.containsKey(section)){
										cs = data.get(section);
									}else{
										tags.add(section);
										cs = new ArrayList<DalvonixCategory>();
										data.put(section, cs);
									}
								}						
								// The raw attribute is stored, so a category filed under the
								// Category fallback keeps a null section.
								bean.setSection(section);
							}
							// Child fields are read only while inside a picturesource; nextText
							// consumes the element's text and leaves the parser on its end tag, so
							// the next() below moves past it.
							if(bean != null){
								if("title".equals(xmlPullParser.getName()))
									bean.setTitle(xmlPullParser.nextText());
								else if("description".equals(xmlPullParser.getName()))
									bean.setDescription(xmlPullParser.nextText());
								else if("query".equals(xmlPullParser.getName()))
									bean.setQuery(xmlPullParser.nextText());
								else if("provider".equals(xmlPullParser.getName()))
									bean.setProvider(xmlPullParser.nextText());
								else if("cover".equals(xmlPullParser.getName()))
									bean.setCover(xmlPullParser.nextText());
								else if("sourceurl".equals(xmlPullParser.getName()))
									bean.setSourceurl(xmlPullParser.nextText());
								else if("channelid".equals(xmlPullParser.getName()))
									bean.setChannelid(xmlPullParser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:							
							// A category is appended only when its element closes, so one cut
							// short by a parse error is not added.
							if("picturesource".equals(xmlPullParser.getName())){
								cs.add(bean);
								bean = null;
							}
							break;
						}
						event = xmlPullParser.next();  
					}
				}
			}catch(Exception e){
				// Errors are only logged; the map with whatever sections were filled so far is
				// still returned.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(inputStream);
			}
		}
		
		return map;

	}
	
	/**
	 * Returns null when the stream cannot be opened or a URL, parse or I/O exception occurs;
	 * otherwise a list, possibly empty, of beans in document order.
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url) {			
		XmlPullParser xmlPullParser;
		ArrayList<WallpaperBean> beans = null;
		WallpaperBean wb = null;
		InputStream inputStream = null;
		try {
			inputStream = HttpUtils.httpGet(url);
			if(inputStream == null) return null;
			xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(inputStream,"UTF-8");

			int event = xmlPullParser.getEventType();		 
			while (event!=XmlPullParser.END_DOCUMENT)   {
				switch (event)  {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// picture end tag is reached.
					beans=new ArrayList<WallpaperBean>();
					break;	
				case XmlPullParser.START_TAG:
					if("picture".equals(xmlPullParser.getName())){
						wb = new WallpaperBean();
					}
					// Tags outside a picture element are ignored.
					if(wb == null) break;
					if("thumbnail".equals(xmlPullParser.getName()))
					{
						wb.thumbnail = StringUtil.reDoUrl(xmlPullParser.nextText(),"s240");
					}
					else if("fullpic".equals(xmlPullParser.getName()))
					{
						// Full pictures use "s" plus DalvonixApp.DH, so a DH of 800 passes "s800",
						// while thumbnails always pass "s240".
						wb.fullpic = StringUtil.reDoUrl(xmlPullParser.nextText(),"s"+DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:							
					if("picture".equals(xmlPullParser.getName())){
						beans.add(wb);
						wb = null;
					}
					break;
				}
				event = xmlPullParser.next();   
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(inputStream);
		}
		return beans;
	}
	
	/**
	 * Only replies shorter than 10 characters are parsed, after trimming, so " 12\n" gives 12; a
	 * null, longer or non-numeric reply yields 0.
	 */
	public static int LoadPageCount(String createUrl){
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result!=null && result.length()<10){
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Close failures are ignored so cleanup in a finally block cannot replace the method's result.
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
