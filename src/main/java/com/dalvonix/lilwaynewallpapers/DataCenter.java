/*
 * Fetches XML feeds over HTTP and turns them into in-memory data: a category catalog grouped by
 * section, the wallpaper entries of one query, and a page count. Both XML readers use the same
 * pull-parser loop. A start tag of the record element opens a new bean, child start tags fill it
 * through nextText, and the matching end tag appends it to the current list and clears it. The
 * methods are static and share no state. Parsing and network failures are logged or turned into
 * null or 0 instead of being thrown to the caller.
 */
package com.dalvonix.lilwaynewallpapers;

import android.util.Xml;

import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.WallpaperBean;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.HttpUtils;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {


    /**
     * 取得分类信息
     */
    public static HashMap getCategoryList(String sPath) {
        // The result has two keys: "tags" holds the section names in display order, and "data"
        // maps each section name to its category list. The fixed "My" section, holding Favorites
        // and History, is added first, so every return path includes it.
        ArrayList<String> arrTag = new ArrayList<String>();
        arrTag.add("My");
        HashMap<String, ArrayList<DalvonixCategory>> mapCate = new HashMap<String, ArrayList<DalvonixCategory>>();
        ArrayList<DalvonixCategory> mApps = new ArrayList<DalvonixCategory>();
        DalvonixCategory ac = new DalvonixCategory();
        ac.setTitle("Favorites");
        mApps.add(ac);
        ac = new DalvonixCategory();
        ac.setTitle("History");
        mApps.add(ac);
        mapCate.put("My", mApps);
        HashMap map = new HashMap();
        map.put("tags", arrTag);
        map.put("data", mapCate);
        // A path that StringUtil.isNotNull rejects returns only the built-in "My" section, without
        // any network call.
        if (!StringUtil.isNotNull(sPath)) {
            return map;
        }
        sPath = StringUtil.formateUrl(sPath);
        AWLog.i("load url :" + sPath);
        try {
            // A null stream skips parsing, so the caller again gets only the "My" section.
            InputStream in = HttpUtils.httpGet(sPath);
            if (in != null) {
                XmlPullParser parser = Xml.newPullParser();
                // mList is the list the current record will be appended to. cbean is the record
                // being filled; it is null between records, so title or other tags outside a
                // picturesource are ignored.
                ArrayList<DalvonixCategory> mList = null;
                DalvonixCategory cbean = null;
                // XML文件编码
                parser.setInput(in, "UTF-8");
                // 取得解析代码，如果XML文件未结束则继续解析
                int eventCode = parser.getEventType();

                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    switch (eventCode) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // 获取解析器当前指向的元素的名称
                            if ("picturesource".equals(parser.getName())) {
                                cbean = new DalvonixCategory();
                                // With no section attribute, a record goes into a shared
                                // "Category" section that is created on first use. A named section
                                // is created the first time it appears and reused afterwards, so
                                // arrTag keeps first-seen order without duplicates. Example:
                                // records with section null, "Hot", null, "Hot" give tags My,
                                // Category, Hot, with two records in each of the last two.
                                String tagName = parser.getAttributeValue(null, "section");
                                if (tagName == null) {
                                    if (!arrTag.contains("Category")) {
                                        arrTag.add("Category");
                                        mList = new ArrayList<DalvonixCategory>();
                                        mapCate.put("Category", mList);
                                    } else {
                                        mList = mapCate.get("Category");
                                    }
                                } else {
                                    if (mapCate.containsKey(tagName)) {
                                        mList = mapCate.get(tagName);
                                    } else {
                                        arrTag.add(tagName);
                                        mList = new ArrayList<DalvonixCategory>();
                                        mapCate.put(tagName, mList);
                                    }
                                }
                                // The section stays null for records in the default Category
                                // group.
                                cbean.setSection(tagName);
                            }
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the parser.next() at the loop bottom then steps past.
                            // Child elements not named here are skipped.
                            if (cbean != null) {
                                if ("title".equals(parser.getName())) {
                                    cbean.setTitle(parser.nextText());
                                } else if ("description".equals(parser.getName())) {
                                    cbean.setDescription(parser.nextText());
                                } else if ("query".equals(parser.getName())) {
                                    cbean.setQuery(parser.nextText());
                                } else if ("provider".equals(parser.getName())) {
                                    cbean.setProvider(parser.nextText());
                                } else if ("cover".equals(parser.getName())) {
                                    cbean.setCover(parser.nextText());
                                } else if ("sourceurl".equals(parser.getName())) {
                                    cbean.setSourceurl(parser.nextText());
                                } else if ("channelid".equals(parser.getName())) {
                                    cbean.setChannelid(parser.nextText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The finished record is appended to the list chosen at its start tag,
                            // then cleared so later child tags cannot modify it.
                            if ("picturesource".equals(parser.getName())) {
                                mList.add(cbean);
                                cbean = null;
                            }
                            break;
                        default:
                            break;
                    }
                    eventCode = parser.next();
                }
            }

        } catch (Exception ex) {
            AWLog.e(ex.getMessage());
        }

        return map;
    }

    /**
     * 取得图片详细信息列表
     */
    public static ArrayList<WallpaperBean> GetImageList(String query) {
        // Returns null when the stream cannot be opened or on a URL, parser or I/O failure, and
        // otherwise returns the pictures in document order. The list is created on the
        // START_DOCUMENT event, which a freshly set-up pull parser reports first.
        ArrayList<WallpaperBean> pictures = null;
        WallpaperBean picture = null;
        InputStream in = null;
        try {
            in = HttpUtils.httpGet(query);
            if (in == null) {
                return null;
            }
            XmlPullParser parser = Xml.newPullParser();
            // XML文件编码
            parser.setInput(in, "UTF-8");
            // 取得解析代码，如果XML文件未结束则继续解析
            int eventCode = parser.getEventType();
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT:
                        pictures = new ArrayList<WallpaperBean>();
                        break;
                    case XmlPullParser.START_TAG:

                        // 获取解析器当前指向的元素的名称
                        if ("picture".equals(parser.getName())) {
                            picture = new WallpaperBean();
                        }
                        // Only thumbnail and fullpic children of an open picture are read; other
                        // tags are skipped.
                        if (picture != null) {
                            if ("thumbnail".equals(parser.getName())) {
                                // Thumbnails are rewritten with size "s240", and full pictures
                                // with "s" followed by DalvonixApp.DH.
                                picture.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
                            } else if ("fullpic".equals(parser.getName())) {
                                picture.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing a picture appends the filled bean and resets it, so tags between
                        // pictures are not attached to any entry.
                        if ("picture".equals(parser.getName())) {
                            pictures.add(picture);
                            picture = null;
                        }
                        break;
                    default:
                        break;
                }
                eventCode = parser.next();
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        } finally {
            // The finally block closes the stream on every path, including the early null returns
            // from the catch blocks. A failure to close is ignored because the result is already
            // decided.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return pictures;
    }

    /**
     * Expects the response body to be a bare number. A null body, or one of 10 or more characters,
     * gives 0, so at most 9 digits reach parseInt and the value always fits in an int. Example:
     * "12\n" trims to 12, while a long HTML page gives 0.
     */
    public static int LoadPageCount(String sUrl) {
        String result = HttpUtils.requestXML(sUrl);
        int pageCount = 0;
        AWLog.i("result:" + result);
        // Short text that is not a number gives 0.
        if (result != null && result.length() < 10) {
            try {
                pageCount = Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                pageCount = 0;
            }
        }
        return pageCount;
    }

}
