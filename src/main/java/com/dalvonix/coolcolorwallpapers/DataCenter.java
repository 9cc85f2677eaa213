/*
 * Fetches XML feeds over HTTP and turns them into wallpaper categories, wallpaper image lists and
 * a page count. Each static method opens its own stream through HttpUtils, walks the events of an
 * Android pull parser, and closes the stream with closeQuietly in a finally block. The methods
 * share no state. getCategoryList always seeds a fixed "My" group before adding groups from the
 * feed. GetImageList rewrites each picture's URLs with size tokens, and LoadPageCount reads a
 * plain number.
 */
package com.dalvonix.coolcolorwallpapers;

import android.util.Xml;

import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.WallpaperBean;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.HttpUtils;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

    /**
     * 加载首页信息
     * 
     * @return
     */
    public static HashMap getCategoryList(String url) {
        // A HashMap keeps no order, so this list records group names in first-seen order, with
        // "My" always first, for callers to walk.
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

        // The raw map holds "tags" as an ArrayList<String> and "data" as a HashMap<String,
        // ArrayList<DalvonixCategory>>, so callers must cast. If StringUtil.isNotNull rejects the
        // url, only the "My" group is returned.
        HashMap map = new HashMap();
        map.put("tags", tags);
        map.put("data", data);
        if (StringUtil.isNotNull(url)) {
            url = StringUtil.formateUrl(url);
            AWLog.i("load url :" + url);
            InputStream is = null;
            try {
                is = HttpUtils.httpGet(url);
                if (is != null) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    int eventType = parser.getEventType();
                    // Points at the group list that the open picturesource will join at its end
                    // tag.
                    ArrayList<DalvonixCategory> showArr = null;// 装载的对象数组
                    DalvonixCategory bean = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:// 文档开始
                                break;
                            case XmlPullParser.START_TAG:// 开始元素
                                // A picturesource with no section attribute goes to a "Category"
                                // group that is created on first use. One with a section goes to
                                // that named group, which is created and appended to tags the
                                // first time. For example, elements with no section, then "Hot",
                                // then no section give tags [My, Category, Hot] with two items
                                // under Category. A section named "My" joins Favorites and
                                // History.
                                if ("picturesource".equals(parser.getName())) {
                                    bean = new DalvonixCategory();
                                    String section = parser.getAttributeValue(null, "section");
                                    if (section == null) {
                                        if (!tags.contains("Category")) {
                                            tags.add("Category");
                                            showArr = new ArrayList<DalvonixCategory>();
                                            data.put("Category", showArr);
                                        } else {
                                            showArr = data.get("Category");
                                        }
                                    } else {
                                        if (data.containsKey(section)) {
                                            showArr = data.get(section);
                                        } else {
                                            tags.add(section);
                                            showArr = new ArrayList<DalvonixCategory>();
                                            data.put(section, showArr);
                                        }
                                    }
                                    bean.setSection(section);
                                }
                                // Child tags fill fields only while a picturesource is open.
                                // nextText returns the element text and leaves the parser on that
                                // element's end tag, so END_TAG below sees "title" and the other
                                // child names, never picturesource, for these.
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
                            case XmlPullParser.END_TAG:// 结束元素
                                if ("picturesource".equals(parser.getName())) {
                                    // An item is added only when its end tag arrives. Clearing
                                    // bean makes child tags that appear outside any picturesource
                                    // be ignored.
                                    showArr.add(bean);
                                    bean = null;
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                }

            } catch (Exception e) {
                AWLog.e(e.getMessage());
            } finally {
                closeQuietly(is);
            }
        }
        return map;
    }

    /**
     * Returns null when the stream is null or when a MalformedURLException, XmlPullParserException
     * or IOException is caught. Otherwise it returns a list, which is empty if no picture elements
     * appear. Runtime exceptions are not caught and reach the caller.
     */
    public static ArrayList<WallpaperBean> GetImageList(String url) {
        InputStream is = null;
        try {
            ArrayList<WallpaperBean> bean = null;
            is = HttpUtils.httpGet(url);
            if (is == null) {
                return null;
            }

            // 创建解析xml的对象
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            // 解析xml
            int eventType = parser.getEventType();
            WallpaperBean wb = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:// 文档开始,进行初始化工作
                        // A fresh parser reports START_DOCUMENT first, so the list exists before
                        // any END_TAG tries to add to it.
                        bean = new ArrayList<WallpaperBean>();
                        break;
                    case XmlPullParser.START_TAG:// 开始元素
                        if ("picture".equals(parser.getName())) {
                            wb = new WallpaperBean();
                        }

                        if (wb != null) {
                            // Only thumbnail and fullpic are read. Each is passed through
                            // StringUtil.reDoUrl with a size token, and a thumbnail always gets
                            // "s240".
                            if ("thumbnail".equals(parser.getName())) {
                                String url2 = parser.nextText();
                                wb.thumbnail = StringUtil.reDoUrl(url2, "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                String url2 = parser.nextText();
                                // The size token follows DalvonixApp.DH, so a DH of 800 gives
                                // "s800". Thumbnails always use "s240".
                                wb.fullpic = StringUtil.reDoUrl(url2, "s" + DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:// 结束元素
                        if ("picture".equals(parser.getName())) {
                            // A picture is added at its end tag even if it had no thumbnail or
                            // fullpic, in which case those fields stay unset.
                            bean.add(wb);
                            wb = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return bean;

        } catch (MalformedURLException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            closeQuietly(is);
        }
        // Reached only after one of the caught exceptions above.
        return null;
    }

    /**
     * Close errors are swallowed so cleanup in a finally block cannot replace a method's result
     * with an exception.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 加载图片总页数
     * 
     * @param createUrl
     * @return
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:" + result);
        // Under 10 characters a decimal count is at most 999999999, which fits in an int. A null
        // or longer response, or one that is not a number after trimming, counts as 0 pages.
        if (result != null && result.trim().length() < 10) {
            try {
                // Negative numbers also parse and are returned as given, for example "-5" gives
                // -5.
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

}
