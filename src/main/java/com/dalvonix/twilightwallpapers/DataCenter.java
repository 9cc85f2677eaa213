/*
 * Downloads XML feeds over HTTP and turns them into category and wallpaper lists, and reads a page
 * count from a short text reply. Both parsers walk a pull parser event by event: an opening record
 * tag creates a fresh item, child tags fill its fields while that item is open, and the matching
 * closing tag appends it to a list and clears it. Each method gets its stream from HttpUtils and
 * releases it through closeQuietly in a finally block, whether parsing succeeds or not.
 */
package com.dalvonix.twilightwallpapers;

import android.util.Xml;

import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.WallpaperBean;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.HttpUtils;
import com.dalvonix.twilightwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {


	/**
	 * Builds a map whose "tags" entry lists section names in first-seen order and whose "data"
	 * entry maps each name to its categories. The "My" section with Favorites and History is
	 * always first, so a null URL or a failed download still yields a usable map. For example, a
	 * feed with one picturesource without a section and two with section "Nature" gives tags My,
	 * Category, Nature.
	 */
	public static HashMap getCategoryList(String load_url) {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		HashMap data = new HashMap<String, ArrayList<DalvonixCategory>>();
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
		if(StringUtil.isNotNull(load_url)){
			String url = StringUtil.formateUrl(load_url);
			AWLog.i("load url :" + url);
			InputStream in = null;
			try {
				DalvonixCategory item = null;
				ArrayList<DalvonixCategory> items = null;
				in = HttpUtils.httpGet(url);
				if (in != null) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// A picturesource start opens a new item and picks the list it will
							// join. A record with no section attribute goes to "Category", and a
							// repeated section name reuses its existing list instead of adding a
							// duplicate tag.
							if ("picturesource".equals(parser.getName())) {
								item = new DalvonixCategory();
								String section = parser.getAttributeValue(null,
										"section");
								if (null == section) {
									if (!tags.contains("Category")) {
										tags.add("Category");
										items = new ArrayList<DalvonixCategory>();
										data.put("Category", items);
									} else {
										items = (ArrayList<DalvonixCategory>) data
												.get("Category");
									}
								} else {
									if (data.containsKey(section)) {
										items = (ArrayList<DalvonixCategory>) data
												.get(section);
									} else {
										tags.add(section);
										items = new ArrayList<DalvonixCategory>();
										data.put(section, items);
									}
								}
								item.setSection(section);
							}
							// Child tags are read only while a record is open, so matching tags
							// outside any picturesource are ignored. nextText moves the parser to
							// the element's end tag and returns its text.
							if (item != null) {
								if ("title".equals(parser.getName())) {
									item.setTitle(parser.nextText());
								} else if ("description".equals(parser.getName())) {
									item.setDescription(parser.nextText());
								} else if ("query".equals(parser.getName())) {
									item.setQuery(parser.nextText());
								} else if ("provider".equals(parser.getName())) {
									item.setProvider(parser.nextText());
								} else if ("cover".equals(parser.getName())) {
									item.setCover(parser.nextText());
								} else if ("sourceurl".equals(parser.getName())) {
									item.setSourceurl(parser.nextText());
								}else if ("channelid".equals(parser.getName())) {
									item.setChannelid(parser.nextText());
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// On close, the finished item joins the list chosen at its start tag.
							// Clearing item stops later tags from writing into it.
							if ("picturesource".equals(parser.getName())) {
								items.add(item);
								item = null;
							}
							break;
						}
						eventType = parser.next();
					}
				}
			} catch (Exception e) {
				// Any failure is only logged, so the caller still gets the map with every section
				// and item added before the failure.
				AWLog.e(e.getMessage());
			} finally {
				closeQuietly(in);
			}
		}
		return map;
	}
	/**
	 * Returns null if the download or parsing fails. Thumbnail URLs go through reDoUrl with
	 * "s240", and full pictures with "s" plus DalvonixApp.DH, e.g. DH 800 gives "s800".
	 */
	public static ArrayList<WallpaperBean> GetImageList( String xmlUrl)
	{
		InputStream in = null;
		try
		{
			ArrayList<WallpaperBean> list = null;			
			WallpaperBean item = null;
			in = HttpUtils.httpGet(xmlUrl);
			if(in == null){
				return null;
			}
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
			parser.setInput(in,"UTF-8");
			
			int eventType = parser.getEventType();  //定义事件类型  
			while(eventType != XmlPullParser.END_DOCUMENT) { 
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the parser's first event, so the list exists before
						// any picture closes.
						list = new ArrayList<WallpaperBean>();
						break;
					case XmlPullParser.START_TAG:
						if("picture".equals(parser.getName()))
						{
							item = new WallpaperBean();
						}
						if(item != null)
						{
							if("thumbnail".equals(parser.getName())){
								item.thumbnail = StringUtil.reDoUrl(parser.nextText(),"s240");
							}
							else if("fullpic".equals(parser.getName())){
								item.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if("picture".equals(parser.getName()))
						{
							// A picture with no thumbnail or fullpic child is still added, with
							// those fields left unset.
							list.add(item);
							item = null;
						}
						break;
				}
				eventType = parser.next();
			}			
			return list;					
		}
		catch(MalformedURLException e)
		{
			return null;
		}
		catch(XmlPullParserException e)
		{
			return null;
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			closeQuietly(in);
		}
	}
	/**
	 * Only replies shorter than 10 characters are parsed, which keeps the number within int range:
	 * " 12\n" gives 12. A null, longer or non-numeric reply gives 0.
	 */
	public static int LoadPageCount( String create_url)
	{
		String result = HttpUtils.requestXML(create_url);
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

	/**
	 * Close errors are swallowed so that a failed close in a finally block cannot replace the
	 * method's result or its exception.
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
