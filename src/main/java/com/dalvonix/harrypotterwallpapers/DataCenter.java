/*
 * Fetches XML feeds over HTTP and turns them into in-memory models for the app: a sectioned
 * category list, a list of wallpaper entries, and a page count. Each method is static and
 * independent, so they share no state and may be called in any order. Both XML readers walk a pull
 * parser event by event. They open a new model object at its element's start tag, fill its fields
 * from child elements, and add it to the current list at the element's end tag. Network or parse
 * failures come back as empty, null or default results rather than exceptions.
 */
package com.dalvonix.harrypotterwallpapers;

import android.util.Xml;

import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.WallpaperBean;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.HttpUtils;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

    /**
     * 
     * @param tempUrl
     *            地址
     * @return key为tags集合和data集合
     */
    public static HashMap getCategoryList(String tempUrl) {

        // tags keeps section names in the order they are first seen and serves as the display
        // order, with "My" always first.
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("My");// 添加tag“我的”
        HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();

        // The "My" section holds two local entries that carry only a title; no other field is set
        // on them.
        ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
        DalvonixCategory ac1 = new DalvonixCategory();
        ac1.setTitle("Favorites");
        cate.add(ac1);
        DalvonixCategory ac2 = new DalvonixCategory();
        ac2.setTitle("History");
        cate.add(ac2);
        data.put("My", cate);// 我的集合

        // The raw map given to callers maps "tags" to the ordered name list and "data" to the
        // name-to-list map. Every name added to tags also gets a list in data.
        HashMap map = new HashMap();
        map.put("tags", tags);
        map.put("data", data);

        // With no usable URL the map still comes back, holding just the "My" section.
        if (StringUtil.isNotNull(tempUrl)) {

            String Url = StringUtil.formateUrl(tempUrl);
            AWLog.i("load url :" + Url);

            try {

                InputStream is = HttpUtils.httpGet(Url);

                if (is != null) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    int event = parser.getEventType(); // 获取事件类型

                    // item points at the list the current picturesource will be added to. value is
                    // the entry being filled and stays null while the parser is outside a
                    // picturesource.
                    ArrayList<DalvonixCategory> item = null;
                    DalvonixCategory value = null;

                    while (event != XmlPullParser.END_DOCUMENT) {

                        switch (event) {

                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:

                            if ("picturesource".equals(parser.getName())) {
                                value = new DalvonixCategory();
                                String key = parser.getAttributeValue(null,
                                        "section");
                                // An entry without a section attribute goes into the shared
                                // "Category" bucket, which is created on first use. For example,
                                // sections "A", none, "A" give tags [My, A, Category], with two
                                // entries under A.
                                if (key == null) {
                                    if (!tags.contains("Category")) {
                                        tags.add("Category");
                                        item = new ArrayList<DalvonixCategory>();
                                        data.put("Category", item);
                                    } else {
                                        item = data.get("Category");
                                    }

                                } else {
                                    if (data.containsKey(key)) {
                                        item = data.get(key);
                                    } else {
                                        tags.add(key);
                                        item = new ArrayList<DalvonixCategory>();
                                        data.put(key, item);
                                    }
                                }
                                value.setSection(key);
                            }
                            // Child elements are read only while inside a picturesource, so
                            // same-named elements elsewhere in the feed are ignored. nextText
                            // reads the element's text and leaves the parser on that element's end
                            // tag.
                            if (value != null) {
                                if ("title".equals(parser.getName())) {
                                    value.setTitle(parser.nextText());
                                } else if ("description".equals(parser
                                        .getName())) {
                                    value.setDescription(parser.nextText());
                                } else if ("query".equals(parser.getName())) {
                                    value.setQuery(parser.nextText());
                                } else if ("provider".equals(parser.getName())) {
                                    value.setProvider(parser.nextText());
                                } else if ("cover".equals(parser.getName())) {
                                    value.setCover(parser.nextText());
                                } else if ("sourceurl".equals(parser.getName())) {
                                    value.setSourceurl(parser.nextText());
                                } else if ("channelid".equals(parser.getName())) {
                                    value.setChannelid(parser.nextText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Adding the entry at its end tag means all its fields are already
                            // filled. Clearing value stops later tags from being written into it.
                            if ("picturesource".equals(parser.getName())) {
                                item.add(value);
                                value = null;
                            }
                            break;
                        }
                        event = parser.next(); // 进入下一个元素并触发相应事件
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so entries parsed before the failure stay in the
                // returned map.
                AWLog.e(e.getMessage());
            }
        }

        return map;
    }

    /**
     * Returns the parsed wallpaper list, an empty list when the feed holds no picture elements, or
     * null when the stream can't be opened or reading fails.
     */
    public static ArrayList<WallpaperBean> GetImageList(String Url) {
        InputStream is = null;
        try {
            ArrayList<WallpaperBean> item = null;
            WallpaperBean value = null;
            
            is = HttpUtils.httpGet(Url);
            if (is == null)
                return null;
            
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType(); // 获取事件类型

            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {

                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the first event reported by getEventType, so the list
                    // exists before any picture is added to it.
                    item = new ArrayList<WallpaperBean>();
                    break;
                case XmlPullParser.START_TAG:

                    if ("picture".equals(parser.getName())) {
                        value = new WallpaperBean();
                    }

                    // thumbnail and fullpic stay null on an entry whose picture element lacks
                    // them.
                    if (value != null) {
                        if ("thumbnail".equals(parser.getName())) {
                        	// The second argument is a size token: thumbnails use "s240", and full
                        	// pictures use "s" plus DalvonixApp.DH, e.g. a DH of 800 gives "s800".
                        	value.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                        } else if ("fullpic".equals(parser.getName())) {
                        	value.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"+DalvonixApp.DH);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("picture".equals(parser.getName())) {
                        item.add(value);
                        value = null;
                    }
                    break;
                }
                event = parser.next(); // 进入下一个元素并触发相应事件
            }
            return item;
        } catch (MalformedURLException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every exit path, including the returns from the catch
            // blocks.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads a plain-text page count; a missing, long or non-numeric reply yields 0.
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:"+result);
        // Replies of ten or more characters are not treated as a count. Capping at nine characters
        // also keeps parseInt inside int range; for example, " 12\n" trims to 12.
        if (result != null && result.length() < 10) {
            try {
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
