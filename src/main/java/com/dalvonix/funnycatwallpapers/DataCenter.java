/*
 * Loads wallpaper catalogue data over HTTP and turns XML responses into app objects.
 * getCategoryList starts from a fixed "My" group holding Favorites and History. It then runs a
 * pull parser over the fetched XML and files each picturesource element under a group named by its
 * section attribute, or under "Category" when that attribute is absent. GetImageList parses
 * picture elements into WallpaperBean objects with rewritten thumbnail and full-size URLs, and
 * LoadPageCount reads a plain numeric page count. Failures are logged or swallowed, so callers get
 * a partial map, null or 0 rather than an exception.
 */
package com.dalvonix.funnycatwallpapers;

import android.util.Xml;

import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.WallpaperBean;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 数据中心
 */
public class DataCenter {
    /**
     * 获取分类
     */
    public static HashMap getCategoryList(String categoryUrl) {
        // tags records group names in first-seen order, which the HashMap key set does not keep;
        // data maps each name to its list of categories.
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("My");
        HashMap<String, ArrayList<DalvonixCategory>> data = new HashMap<String, ArrayList<DalvonixCategory>>();
        ArrayList<DalvonixCategory> cate = new ArrayList<DalvonixCategory>();
        DalvonixCategory ac = new DalvonixCategory();
        ac.setTitle("Favorites");
        cate.add(ac);

        ac = new DalvonixCategory();
        ac.setTitle("History");
        cate.add(ac);
        data.put("My", cate);
        // The returned raw map has two keys: "tags" (ArrayList of group names) and "data" (group
        // name to list). It is filled before any network work, so an empty URL or a failed fetch
        // still yields the My group.
        HashMap map = new HashMap();
        map.put("tags", tags);
        map.put("data", data);
        if (StringUtil.isNotNull(categoryUrl)) {
            categoryUrl = StringUtil.formateUrl(categoryUrl);
            AWLog.i("load url :" + categoryUrl);
            try {
                InputStream is = HttpUtils.httpGet(categoryUrl);
                if (is != null) {
                    DalvonixCategory bean = null;
                    XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例

                    parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
                    int event = parser.getEventType(); // 产生第一个事件
                    // p is the list that the current picturesource will be appended to when its
                    // end tag arrives; it is chosen at the start tag.
                    ArrayList<DalvonixCategory> p = null;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {

                            case XmlPullParser.START_DOCUMENT: // 判断当前事件是否是文档开始事件
                                break;
                            case XmlPullParser.START_TAG:// 判断当前事件是否是标签元素开始事件
                                if ("picturesource".equals(parser.getName())) {
                                    bean = new DalvonixCategory();
                                    // Example: section="Top" creates a "Top" group the first time
                                    // it is seen and reuses it afterwards. An element with no
                                    // section attribute goes to "Category".
                                    String attValue = parser.getAttributeValue(null, "section");
                                    if (attValue == null) {

                                        if (!tags.contains("Category")) {
                                            tags.add("Category");
                                            p = new ArrayList<DalvonixCategory>();
                                            data.put("Category", p);
                                        } else {
                                            p = data.get("Category");
                                        }

                                    } else {
                                        // A section of "My" appends to the built-in My list,
                                        // because data already holds that key and no new tag is
                                        // added.
                                        if (data.containsKey(attValue)) {
                                            p = data.get(attValue);
                                        } else {
                                            tags.add(attValue);
                                            p = new ArrayList();
                                            data.put(attValue, p);
                                        }

                                    }
                                    // Section stays null for entries filed under Category.
                                    bean.setSection(attValue);
                                }
                                // Child tags are read only while inside a picturesource, so
                                // same-named tags elsewhere are ignored. nextText consumes the
                                // element's text and leaves the parser on that element's end tag.
                                if (bean != null) {
                                    if ("title".equals(parser.getName())) {
                                        bean.setTitle(parser.nextText());
                                    } else if ("description".equals(parser.getName())) {
                                        bean.setDescription(parser.nextText());
                                    } else if ("query".equals(parser.getName())) {
                                        bean.setQuery(parser.nextText());
                                    } else if ("provider".equals(parser.getName())) {

                                        bean.setProvider(parser.nextText());
                                    } else if ("cover".equals(parser.getName())) {
                                        bean.setCover(parser.nextText());
                                    } else if ("sourceurl".equals(parser.getName())) {
                                        bean.setSourceurl(parser.nextText());
                                    } else if ("channelid".equals(parser.getName())) {
                                        bean.setChannelid(parser.nextText());
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:// 判断当前事件是否是标签元素结束事件
                                // Closing the element commits the filled bean to the list picked
                                // at its start. Clearing bean stops later child tags from being
                                // applied to it.
                                if ("picturesource".equals(parser.getName())) {
                                    p.add(bean);
                                    bean = null;
                                }
                                break;
                        }
                        event = parser.next(); // 进入下一个元素并触发相应事件
                    }
                }
            } catch (Exception e) {
                // A failure mid-parse keeps the categories already added, so the returned map may
                // be partial.
                AWLog.e(e.getMessage());
            }
        }
        return map;
    }

    /**
     * 获取图片列表
     */
    public static ArrayList<WallpaperBean> GetImageList(String url) {

        // is is declared outside the try so that finally can close it on every exit path.
        InputStream is = null;
        try {
            ArrayList<WallpaperBean> beans = null;
            WallpaperBean bean = null;
            is = HttpUtils.httpGet(url);

            if (is == null)
                return null;

            XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
            int event = parser.getEventType(); // 产生第一个事件
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {

                    case XmlPullParser.START_DOCUMENT: // 判断当前事件是否是文档开始事件
                        // The list is created at document start, so a document with no picture
                        // elements gives an empty list, not null.
                        beans = new ArrayList<WallpaperBean>();
                        break;
                    case XmlPullParser.START_TAG:// 判断当前事件是否是标签元素开始事件
                        if ("picture".equals(parser.getName())) {
                            bean = new WallpaperBean();
                        }
                        if (bean != null) {
                            // Both URLs pass through StringUtil.reDoUrl: the thumbnail with
                            // "s240", the full picture with "s" followed by DalvonixApp.DH.
                            if ("thumbnail".equals(parser.getName())) {
                                bean.thumbnail = StringUtil.reDoUrl(parser.nextText(),
                                        "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s"
                                        + DalvonixApp.DH);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:// 判断当前事件是否是标签元素结束事件
                        if ("picture".equals(parser.getName())) {
                            // Each closing picture tag appends its bean, so the list follows
                            // document order.
                            beans.add(bean);
                            bean = null;
                        }
                        break;
                }
                event = parser.next(); // 进入下一个元素并触发相应事件
            }
            return beans;
        } catch (MalformedURLException e) {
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
        // Reached only after a MalformedURLException, whose empty handler falls out of the try
        // block.
        return null;
    }

    /**
     * 获取图片列表的页数
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:" + result);
        // Only responses shorter than 10 characters are parsed; longer or non-numeric bodies give
        // 0. Example: "12\n" trims to "12" and returns 12.
        if (result != null && result.length() < 10) {
            try {
                int pgcount = Integer.parseInt(result.trim());
                return pgcount;
            } catch (NumberFormatException e) {
                AWLog.e(e.getMessage());
            }
        }
        return 0;
    }
}
