/*
 * Fetches XML feeds over HTTP and turns them into app data with XmlPullParser: a grouped category
 * list, a list of wallpapers, and a page count. getCategoryList always starts from a built-in "My"
 * group holding Favorites and History entries, then adds one group per section found in the feed.
 * Its result map pairs a "tags" list giving group order with a "data" map from group name to
 * categories. GetImageList builds one WallpaperBean per picture element with its image URLs
 * rewritten to a size token, and LoadPageCount reads a short numeric reply. The methods are static
 * and share no state.
 */
package com.dalvonix.graffitiwallpapers;

import android.util.Xml;

import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.WallpaperBean;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.HttpUtils;
import com.dalvonix.graffitiwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {
	
    /**
     * Returns a raw map with keys "tags" (ArrayList<String>) and "data" (HashMap of group name to
     * ArrayList<DalvonixCategory>), so callers must cast both. Any exception is logged and
     * swallowed, so the map may hold only the groups and categories read before the error.
     */
    public static HashMap getCategoryList(String url){
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("My");
        HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
        ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
        DalvonixCategory ac1=new DalvonixCategory();
        ac1.setTitle("Favorites");
        cate.add(ac1);
        DalvonixCategory ac2=new DalvonixCategory();
        ac2.setTitle("History");
        cate.add(ac2);
        data.put("My", cate);
        HashMap map = new HashMap();
        map.put("tags", tags);
        map.put("data", data);

        // When isNotNull rejects the url, no request is made and only the built-in My group is
        // returned.
        if(!StringUtil.isNotNull(url))
            return map;
        
        url = StringUtil.formateUrl(url);

        AWLog.i("load url :"+url);

        try {
            InputStream is = HttpUtils.httpGet(url);
            if(is!=null){
                XmlPullParser  parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();
                // beans points at the current group's list and bean at the category being filled;
                // bean is null outside a picturesource element, so child tags found there are
                // ignored.
                ArrayList<DalvonixCategory> beans = null;
                DalvonixCategory bean = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if("picturesource".equals(parser.getName())){
                                bean = new DalvonixCategory();
                                
                                // A picturesource without a section attribute goes into a group
                                // named Category, which is added to tags the first time one
                                // appears. A section named My reuses the built-in list, so its
                                // entries follow Favorites and History.
                                String section=parser.getAttributeValue(null, "section");
                                if(section==null){
                                    if(!tags.contains("Category")){
                                        tags.add("Category");
                                        beans=new ArrayList<DalvonixCategory>();
                                        data.put("Category", beans);
                                    }
                                    else
                                        beans=data.get("Category");
                                }
                                else
                                {
                                    if(data.containsKey(section)){
                                        beans = data.get(section);
                                    }
                                    else{
                                        // New sections are appended to tags in the order they
                                        // first appear; for example, sections A, B, A give tags
                                        // My, A, B.
                                        tags.add(section);
                                        beans=new ArrayList<DalvonixCategory>();
                                        data.put(section, beans);
                                    }                                
                                }
                                bean.setSection(section);
                            }
                            if(bean!=null){
                                if("title".equals(parser.getName())) {
                                    // nextText returns the element's text and leaves the parser on
                                    // its end tag, so the next() call below moves past it.
                                    bean.setTitle(parser.nextText());
                                }
                                else if("description".equals(parser.getName())){
                                    bean.setDescription(parser.nextText());
                                }
                                else if("query".equals(parser.getName())){
                                    bean.setQuery(parser.nextText());
                                }
                                else if("provider".equals(parser.getName())){
                                    bean.setProvider(parser.nextText());
                                }
                                else if("cover".equals(parser.getName())){
                                    bean.setCover(parser.nextText());
                                }
                                else if("sourceurl".equals(parser.getName())){
                                    bean.setSourceurl(parser.nextText());
                                }
                                else if("channelid".equals(parser.getName())){
                                    bean.setChannelid(parser.nextText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if("picturesource".equals(parser.getName())){
                                // A category joins its group only at its closing tag, after all
                                // its child fields have been set.
                                beans.add(bean);
                                bean=null;
                            }

                            break;
                    }                    
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            AWLog.e(e.getMessage());
        }
        return map;
    }
	
    /**
     * Returns null if httpGet gives no stream or a URL, XML or I/O exception is caught. Otherwise
     * it returns the list, which is empty when the feed has no picture elements.
     */
    public static ArrayList<WallpaperBean> GetImageList(String url) {
        
        InputStream is = null;
        try {

            is = HttpUtils.httpGet(url);
            if(is==null)
                return null;

            XmlPullParser  parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            ArrayList<WallpaperBean> wallpapers = null;
            WallpaperBean bean = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        // The parser's first event is START_DOCUMENT, so the list exists before
                        // any picture end tag adds to it.
                        wallpapers = new ArrayList<WallpaperBean>();
                        break;
                    case XmlPullParser.START_TAG:
                        // A new bean starts at each picture tag; thumbnail and fullpic text is
                        // read only while a bean is open.
                        if("picture".equals(parser.getName())){
                            bean = new WallpaperBean();
                        }
                        if(bean!=null){
                            if("thumbnail".equals(parser.getName())) {
                                bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                            }
                            else if("fullpic".equals(parser.getName())){
                                // The size token is built from DalvonixApp.DH; a value of 800 gives
                                // "s800". Thumbnails always use "s240".
                                bean.fullpic = StringUtil.reDoUrl(parser.nextText(),"s"+DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        if("picture".equals(parser.getName())){
                            wallpapers.add(bean);
                            bean=null;
                        }

                        break;
                }
                eventType = parser.next();
            }
            return wallpapers;
        } catch (MalformedURLException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            // The stream is closed on every path, including the early return, and a failure to
            // close is ignored.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
    
	/**
	 * Returns the page count from a short text reply, or 0. Null replies, replies of 10 or more
	 * characters and non-numeric text all give 0; for example " 12\n" is trimmed and parsed as 12,
	 * while "abc" gives 0.
	 */
	public static int LoadPageCount(String createUrl){

        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:"+result);
        if(result!=null&&result.length()<10){
            try {
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

}
