/*
 * Fetches XML feeds over HTTP and turns them into in-memory lists: a grouped catalogue of
 * wallpaper categories, a list of wallpaper entries with rewritten image URLs, and a single page
 * count. Each XML loader opens a stream with HttpUtils and walks it in one XmlPullParser pass. In
 * that pass a START_TAG opens or fills a current bean, and the matching END_TAG appends it to the
 * current list. The stream is closed in a finally block through closeQuietly. The methods are
 * static and share no fields, so they can be called in any order.
 */
package com.dalvonix.creativewallpapers;

import android.util.Xml;

import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.WallpaperBean;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.HttpUtils;
import com.dalvonix.creativewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

    /**
     * 获取分类列表
     */
    public static HashMap getCategoryList(String url) {
        // Builds a raw map with two keys: "tags", the section names in first-seen order, and
        // "data", each section name mapped to its list of categories. The "My" section always
        // comes first and is seeded with two title-only entries, Favorites and History, so callers
        // get a usable map even when the URL is empty or the download fails.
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

        HashMap map = new HashMap();
        map.put("tags", tags);
        map.put("data", data);

        // When StringUtil.isNotNull rejects the URL, no request is made and the seeded map is
        // returned as is.
        if (StringUtil.isNotNull(url)) {
            url = StringUtil.formateUrl(url);
            AWLog.i("load url :" + url);
            InputStream is = null;
            try {
                ArrayList<DalvonixCategory> beans = null;
                DalvonixCategory bean = null;
                is = HttpUtils.httpGet(url);
                if (is != null) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    int eventType = parser.getEventType();
                    // nextText in the child branches leaves the parser on that child's END_TAG,
                    // which the following next() steps past, so only the picturesource END_TAG
                    // reaches the END_TAG case.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if ("picturesource".equals(parser.getName())) {
                                    bean = new DalvonixCategory();
                                    String section = parser.getAttributeValue(
                                            null, "section");
                                    // A picturesource without a section attribute is filed under
                                    // "Category"; e.g. sections null, "Art", null produce tags
                                    // [My, Category, Art], with both unsectioned entries in one
                                    // list.
                                    if (section == null) {
                                        if (!tags.contains("Category")) {
                                            tags.add("Category");
                                            beans = new ArrayList<DalvonixCategory>();
                                            data.put("Category", beans);
                                        } else {
                                            beans = data.get("Category");
                                        }
                                    } else {
                                        // Looking up by key means an explicit section of
                                        // "Category" or "My" joins the existing list instead of
                                        // adding a second tag.
                                        if (data.containsKey(section)) {
                                            beans = data.get(section);
                                        } else {
                                            tags.add(section);
                                            beans = new ArrayList<DalvonixCategory>();
                                            data.put(section, beans);
                                        }
                                    }
                                    bean.setSection(section);
                                }
                                // Child fields are captured only while a picturesource is open;
                                // the same tag names outside one are ignored.
                                if (bean != null) {
                                    if ("title".equals(parser.getName())) {
                                        bean.setTitle(parser.nextText());
                                    } else if ("description".equals(parser
                                            .getName())) {
                                        bean.setDescription(parser.nextText());
                                    } else if ("query"
                                            .equals(parser.getName())) {
                                        bean.setQuery(parser.nextText());
                                    } else if ("provider".equals(parser
                                            .getName())) {
                                        bean.setProvider(parser.nextText());
                                    } else if ("cover"
                                            .equals(parser.getName())) {
                                        bean.setCover(parser.nextText());
                                    } else if ("sourceurl".equals(parser
                                            .getName())) {
                                        bean.setSourceurl(parser.nextText());
                                    } else if ("channelid".equals(parser
                                            .getName())) {
                                        bean.setChannelid(parser.nextText());
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if ("picturesource".equals(parser.getName())) {
                                    // beans is the list chosen when this picturesource opened, so
                                    // each entry lands in its own section.
                                    beans.add(bean);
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
                // Any failure, including a parse error midway, is only logged; the map keeps the
                // entries whose END_TAG was reached before the error.
                AWLog.e(e.getMessage());
            } finally {
                closeQuietly(is);
            }
        }
        return map;
    }

    /**
     * 获取图片列表
     */
    public static ArrayList<WallpaperBean> GetImageList(String url) {
        // Returns null when no stream is obtained or on a malformed URL, XML or I/O error, and
        // otherwise a list, possibly empty, of one WallpaperBean per picture element.
        InputStream is = null;
        try {
            ArrayList<WallpaperBean> beans = null;
            WallpaperBean bean = null;
            is = HttpUtils.httpGet(url);
            if (is == null) {
                return null;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is the parser's first event, so the list exists before
                        // any picture END_TAG adds to it.
                        beans = new ArrayList<WallpaperBean>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("picture".equals(parser.getName())) {
                            bean = new WallpaperBean();
                        }
                        // thumbnail and fullpic are read only inside an open picture element.
                        if (bean != null) {
                            // Thumbnail and full image URLs both go through reDoUrl with different
                            // second arguments: "s240", and "s" followed by DalvonixApp.DH.
                            if ("thumbnail".equals(parser.getName())) {
                                bean.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                bean.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("picture".equals(parser.getName())) {
                            beans.add(bean);
                            bean = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return beans;
        } catch (MalformedURLException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Swallows close failures so cleanup in a finally block cannot replace the method's result
     * with an IOException.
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
     * Parses a plain-text response as an int page count. Responses of 10 or more characters,
     * counted before trimming, are rejected, which keeps the digits within int range: " 12\n"
     * gives 12, while "abc" or null gives 0.
     */
    public static int LoadPageCount(String createUrl) {
        String result = HttpUtils.requestXML(createUrl);
        AWLog.i("result:" + result);
        if (result != null && result.length() < 10) {
            try {
                return Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
