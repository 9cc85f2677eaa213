package com.dalvonix.abstracthzwallpapers.data;

import android.util.Xml;

import com.dalvonix.abstracthzwallpapers.DalvonixApp;
import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.HttpUtils;
import com.dalvonix.abstracthzwallpapers.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

	private static final String SETTING_URL = "http://api.example/setting";

	/**
	 * Returns null when the request fails or the XML cannot be parsed. Otherwise it returns a list,
	 * which is empty if no picture element appears. Thumbnails are sized s240 and full images by
	 * DalvonixApp.DH.
	 */
	public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
		String result = HttpUtils.requestXML(url);
		if (result == null) {
			return null;
		}
		try {
			DalvonixWallpaper img = null;
			ArrayList<DalvonixWallpaper> imglist = new ArrayList<DalvonixWallpaper>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("picture".equals(parser.getName())) {
						img = new DalvonixWallpaper();
					} else if (img != null) {
						if ("thumbnail".equals(parser.getName())) {
							img.thumbnail = StringUtil.reDoUrl(parser.nextText(), "s240");
						} else if ("fullpic".equals(parser.getName())) {
							img.fullpic = StringUtil.reDoUrl(parser.nextText(), "s" + DalvonixApp.DH);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picture".equals(parser.getName())) {
						imglist.add(img);
						img = null;
					}
					break;
				}
				eventType = parser.next();
			}
			return imglist;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * All picture sources of the category service, in the order given, each with its section. A
	 * source without a section attribute is listed under "Category". Sources read before a failure
	 * are kept.
	 */
	public static ArrayList<DalvonixCategory> getCategoryList(String url) {
		ArrayList<DalvonixCategory> catelist = new ArrayList<DalvonixCategory>();
		if (StringUtil.isNull(url)) {
			return catelist;
		}
		url = StringUtil.formateUrl(url);
		AWLog.i("load url :" + url);
		String result = HttpUtils.requestXML(url);
		if (result == null) {
			return catelist;
		}
		try {
			DalvonixCategory cabean = null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("picturesource".equals(parser.getName())) {
						cabean = new DalvonixCategory();
						String tag = parser.getAttributeValue(null, "section");
						cabean.setSection(tag == null ? "Category" : tag);
					} else if (cabean != null) {
						if ("title".equals(parser.getName())) {
							cabean.setTitle(parser.nextText());
						} else if ("cover".equals(parser.getName())) {
							cabean.setCover(parser.nextText());
						} else if ("sourceurl".equals(parser.getName())) {
							cabean.setSourceurl(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("picturesource".equals(parser.getName())) {
						catelist.add(cabean);
						cabean = null;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			AWLog.e(e.getMessage());
		}
		return catelist;
	}

	public static int LoadPageCount(String createUrl) {
		String result = HttpUtils.requestXML(createUrl);
		AWLog.i("result:" + result);
		// Null, or a reply of 10 or more characters, counts as zero pages.
		if (result == null || result.length() >= 10) {
			return 0;
		}
		try {
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Reads the app configuration from the settings service. A language of "zh" takes the "cn"
	 * texts, every other language the "en" ones. Returns null when the request fails or the reply
	 * lacks a key.
	 */
	public static DalvonixProp loadAppProp() {
		String result = HttpUtils.requestXML(SETTING_URL);
		if (StringUtil.isNull(result)) {
			return null;
		}
		String lang = Locale.getDefault().getLanguage().equals("zh") ? "cn" : "en";
		try {
			JSONObject object = new JSONObject(result);
			DalvonixProp prop = new DalvonixProp();
			prop.setRecommend_app(object.getString("recommend_app"));
			prop.setRecommend_app_version(object.getString("recommend_app_version"));
			prop.setRecommend_app_icon(object.getString("recommend_app_icon"));
			prop.setRecommend_app_title(object.getJSONObject("recommend_app_title").getString(lang));
			prop.setRecommend_app_description(object.getJSONObject("recommend_app_description").getString(lang));
			prop.setShare_app_title(object.getJSONObject("share_app_title").getString(lang));
			prop.setShare_app_description(object.getJSONObject("share_app_description").getString(lang));
			prop.setRecoment_alert_time(object.getInt("recomment_alert_time"));
			return prop;
		} catch (JSONException e) {
			AWLog.e("load app prop err :" + e.getMessage());
			return null;
		}
	}
}
