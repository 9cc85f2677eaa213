/*
 * Downloads XML over HTTP and parses it with a pull parser into either a grouped category map or a
 * flat list of wallpaper beans, and also reads a page count from a plain-text response. Both
 * parsing loops work the same way: they read the current event, act on it, then advance with
 * next(). A record is created on its opening tag, filled from its child tags through nextText(),
 * and added to the current list on its closing tag. After nextText() the parser sits on the
 * child's end tag, so the loop's next() moves past it.
 */
package com.dalvonix.christmaswallpapers;

import android.util.Xml;

import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.WallpaperBean;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * load remote category and image data
 */
public class DataCenter {

	/**
	 * Returns a map whose "tags" entry lists section names in first-seen order and whose "data"
	 * entry maps each name to its categories. The "My" section, holding Favorites and History, is
	 * always first. For example, one picturesource with section="Winter" followed by one with no
	 * section gives tags [My, Winter, Category].
	 */
	public static HashMap getCategoryList(String url){
		ArrayList tags = new ArrayList<String>();
		tags.add("My");

		HashMap data = new HashMap<String,ArrayList>();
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
		// If the URL check fails, only the seeded My section is returned.
		if(StringUtil.isNotNull(url)){
			String loadurl = StringUtil.formateUrl(url);
			AWLog.i("load url :"+loadurl);
			InputStream is = null;
			try{
				is = HttpUtils.httpGet(loadurl);
				if(is != null){
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "UTF-8");
					int type;
					DalvonixCategory bean = null;
					ArrayList<DalvonixCategory> beans = null;
					while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
						switch (type) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if ("picturesource".equals(parser.getName())) {
								bean = new DalvonixCategory();
								
								// A picturesource without a section attribute goes into a shared
								// "Category" bucket, which is created and tagged the first time it
								// is needed.
								String section = parser.getAttributeValue(null, "section");
								if(section == null){
									if(!tags.contains("Category")){
										tags.add("Category");
										beans = new ArrayList<DalvonixCategory>();
										data.put("Category", beans);
									}else{
										beans = (ArrayList<DalvonixCategory>)data.get("Category");
									}
								}else{
									if(data.containsKey(section)){
										beans = (ArrayList<DalvonixCategory>)data.get(section);
									}
									else{
										tags.add(section);
										beans = new ArrayList<DalvonixCategory>();
										data.put(section, beans);
									}
								}
								bean.setSection(section);
							}
							
							// Child tags outside a picturesource element are ignored.
							if(bean == null)
								break;
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							}else if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							}else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							}else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							}else if ("cover".equals(parser.getName())) {
								bean.setCover(parser.nextText());
							}else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							}else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if ("picturesource".equals(parser.getName())) {
								// The bean is added to the list chosen when its opening tag was
								// read.
								beans.add(bean);
								bean = null;
							}
							break;
						}
						parser.next();
					}
				}
			}catch (Exception e) {
				// Any failure is only logged, so the caller still gets the seeded map plus
				// whatever was parsed before the error.
				AWLog.e(e.getMessage());
			}finally{
				closeQuietly(is);
			}
		}
		return hashmap;
	}
	
	/**
	 * load image list
	 * @param url
	 */
	public static ArrayList<WallpaperBean> GetImageList(String url){
		InputStream is = null;
		try{
			is = HttpUtils.httpGet(url);
			if(is == null)
				return null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int type;
			WallpaperBean bean = null;
			ArrayList<WallpaperBean> beans = null;
			while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at document start, so a document with no picture
					// elements yields an empty list rather than null.
					beans = new ArrayList<WallpaperBean>();
					break;
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						bean = new WallpaperBean();
					}
					if(bean == null)
						break;
					if ("thumbnail".equals(parser.getName())) {
						// Thumbnail URLs pass through reDoUrl with "s240". Full-picture URLs use
						// "s" plus DalvonixApp.DH, so a DH of 800 gives "s800".
						bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
					}else if ("fullpic".equals(parser.getName())) {
						bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						beans.add(bean);
						bean = null;
					}
					break;
				}
				parser.next();
			}
			return beans;
		}catch(MalformedURLException e){
			return null;
		}
		catch(XmlPullParserException e){
			return null;
		}
		catch(IOException e){
			return null;
		}
		finally{
			closeQuietly(is);
		}
	}
	
	/**
	 * Exceptions from close() are swallowed, so the finally blocks never replace a returned value
	 * or a pending exception.
	 */
	private static void closeQuietly(InputStream is){
		if(is != null){
			try{
				is.close();
			}catch(IOException e){
			}
		}
	}
	
	/**
	 * Returns 0 for a null response, a response of 10 or more characters, or non-numeric text. For
	 * example, " 12\n" has length 4 and trims to 12.
	 */
	public static int LoadPageCount(String createUrl){
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:"+result);
		if(result != null && result.length()<10){
			try{
				return Integer.parseInt(result.trim());
			}catch(NumberFormatException e){
				AWLog.e(e.getMessage());
			}
		}
		return 0;
	}
}
