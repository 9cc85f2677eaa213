/*
 * Fetches wallpaper feeds over HTTP and turns their XML into app data: a page count, a list of
 * pictures, and a map of categories grouped into sections. Each method calls HttpUtils for the
 * response and, for the XML ones, walks it with one XmlPullParser loop that opens a bean on a
 * start tag, fills its fields from child tags, and adds it to a list on the matching end tag.
 * Failures come back as 0, null or a partly filled result rather than as exceptions.
 */
package com.dalvonix.hellokittywallpapers;

import android.util.Xml;

import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.WallpaperBean;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter
{

	/**
	 * 获取页数
	 */
	public static int LoadPageCount(String xml)
	{
		String xmlstring = HttpUtils.requestXML(xml);
		AWLog.i("result:"+xmlstring);
	    // The body must be a bare number under 10 characters; for example " 12\n" gives 12. A
	    // null, longer or non-numeric body gives 0.
	    if (xmlstring!=null && xmlstring.length()<10)
	    {
	    	try
	    	{
	    		return Integer.parseInt(xmlstring.trim());
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		return 0;
	    	}
	    }
	    return 0;
	}

	/**
	 * 获取图片列表
	 */
	public static ArrayList<WallpaperBean> GetImageList(String fname)
	{
		InputStream is = null;
		try
		{
			 is =HttpUtils.httpGet(fname);
			 // A failed request returns null, not an empty list, so callers can tell a failure
			 // apart from a feed with no pictures.
			 if (is == null)
				 return null;
			 WallpaperBean bean = null;
			 ArrayList<WallpaperBean> beans = null;
			 XmlPullParser xmlParser = Xml.newPullParser();
			 xmlParser.setInput(is, "UTF-8");
			//通过XmlPullParser来获取Event的类型，当没有到结束XML之前。分别通过各种类型来进行处理。
			int evtType = xmlParser.getEventType();
			
			while(evtType != XmlPullParser.END_DOCUMENT){ 
			    switch(evtType){ 
			        case XmlPullParser.START_DOCUMENT:
			        	// getEventType reports START_DOCUMENT first after setInput, so the list
			        	// exists before any picture end tag tries to add to it.
			        	beans = new ArrayList<WallpaperBean>();
			        	break; 
			        case XmlPullParser.START_TAG:
			            if ("picture".equals(xmlParser.getName()))
			            {
			            	bean = new WallpaperBean();
			            }
			            // Child tags only count while a picture element is open; outside one, bean
			            // is null and they are skipped.
			            if (bean!=null){
				            if ("thumbnail".equals(xmlParser.getName()))
				            {
				            	// nextText reads the element's text and moves to its end tag, so
				            	// the loop's next() continues after the whole child element.
				            	bean.thumbnail = StringUtil.reDoUrl(xmlParser.nextText(), "s240");
				            }
				            else if ("fullpic".equals(xmlParser.getName()))
				            {
				            	// The thumbnail always uses size s240, while the full picture's
				            	// size segment comes from DalvonixApp.DH.
				            	bean.fullpic = StringUtil.reDoUrl(xmlParser.nextText(), "s"+DalvonixApp.DH);
				            }
			            }
			            break; 
			        case XmlPullParser.END_TAG: 
			            if ("picture".equals(xmlParser.getName()))
			            {
			            	// The finished bean is committed here and cleared, so a second picture
			            	// starts fresh; this case falls through to default, which only breaks.
			            	beans.add(bean);
			            	bean = null;
			            }
			        default:
			            break;
			 } 
			 evtType = xmlParser.next(); 
			}
			 return beans;
		}
		catch (MalformedURLException e) {
			// Any parse or I/O error returns null and drops pictures already read; the finally
			// block still closes the stream.
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns a map with "tags", the section names in first-seen order for display, and "data",
	 * each section name mapped to its categories. It always has a "My" section with Favorites and
	 * History, even when fname is empty or the download fails.
	 */
	public static HashMap<String, Object> getCategoryList(String fname)
	{
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("My");
		 HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
		 ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
		 DalvonixCategory ac = new DalvonixCategory();
		 ac.setTitle("Favorites");
		 cate.add(ac);
		 ac =  new DalvonixCategory();
		 ac.setTitle("History");
		 cate.add(ac);	 
		 data.put("My", cate);
		 HashMap<String, Object> result = new HashMap<String, Object>();
		 result.put("tags", tags);
		 result.put("data", data);
				
		// When StringUtil.isNotNull rejects fname, only the built-in "My" section is returned.
		if (StringUtil.isNotNull(fname))
		{
		    fname = StringUtil.formateUrl(fname);
		    AWLog.i("load url :"+fname);
			try {
				 InputStream is =HttpUtils.httpGet(fname);
				 if (is == null)
					 return result;
				 DalvonixCategory bean = null;
				 ArrayList<DalvonixCategory> beans = null;
				 XmlPullParser xmlParser = Xml.newPullParser();
				 xmlParser.setInput(is, "UTF-8");
				//通过XmlPullParser来获取Event的类型，当没有到结束XML之前。分别通过各种类型来进行处理。
				int evtType = xmlParser.getEventType();
				String section = null;
				while(evtType != XmlPullParser.END_DOCUMENT){ 
				    switch(evtType){ 
				        case XmlPullParser.START_DOCUMENT:
				        	break; 
				        case XmlPullParser.START_TAG:
				            if ("picturesource".equals(xmlParser.getName()))
				            {
				            	bean = new DalvonixCategory();
				            	// A picturesource without a section attribute goes into a
				            	// "Category" bucket. For example, untagged, section="Art", then
				            	// untagged gives tags [My, Category, Art], with two entries under
				            	// Category and one under Art.
				            	section = xmlParser.getAttributeValue(null, "section");
				            	if (section==null){
				            		if (!tags.contains("Category"))
				            		{
				            			tags.add("Category");
				            			beans = new ArrayList<DalvonixCategory>();
				            			data.put("Category", beans);
				            		}
				            		else
				            		{
				            			beans = data.get("Category");
				            		}
				            	}
				            	else
				            	{
				            		// A section seen before reuses its list, so entries with the
				            		// same section stay together and its tag is not added twice.
				            		if (data.containsKey(section))
				            		{
				            			beans = data.get(section);
				            		}
				            		else
				            		{
				            			tags.add(section);
				            			beans = new ArrayList<DalvonixCategory>();
				            			data.put(section, beans);
				            		}
				            	}
				            	// The raw attribute is stored, so entries in the default bucket
				            	// keep a null section.
				            	bean.setSection(section);
				            }
				            
				            if (bean!=null){
				                if ("title".equals(xmlParser.getName()))
				                {
				                	bean.setTitle(xmlParser.nextText());
				                }
				                else if ("description".equals(xmlParser.getName()))
				                {
				                	bean.setDescription(xmlParser.nextText());
				                }
				                else if ("query".equals(xmlParser.getName()))
				                {
				                	bean.setQuery(xmlParser.nextText());
				                }
				                else if ("provider".equals(xmlParser.getName()))
				                {
				                	bean.setProvider(xmlParser.nextText());
				                }
				                else if ("cover".equals(xmlParser.getName()))
				                {
				                	bean.setCover(xmlParser.nextText());
				                }
				                else if ("sourceurl".equals(xmlParser.getName()))
				                {
				                	bean.setSourceurl(xmlParser.nextText());
				                }
				                else if ("channelid".equals(xmlParser.getName()))
				                {
				                	bean.setChannelid(xmlParser.nextText());
				                }
				            }
				            break; 
				        case XmlPullParser.END_TAG: 
				            if ("picturesource".equals(xmlParser.getName()))
				            {
				            	// Each finished category is added to the bucket chosen when its
				            	// start tag was read.
				            	beans.add(bean);
				            	bean = null;
				            }
				        default:
				            break;
				 } 
				 evtType = xmlParser.next(); 
				}
			}
			catch (Exception e) {
				// The error is only logged, so the caller gets every section parsed before the
				// failure.
				AWLog.e(e.getMessage());
			}
		}
		return result;
	}
}
