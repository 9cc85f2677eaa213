/*
 * Holds a thumbnail link and a full-size picture link together.
 */
package com.dalvonix.meganfoxwallpapers.data;

/**
 * 封装一个类，用于缓存一个link的缩略图片和大图的具体信息
 */
public class WallpaperBean {
	public String thumbnail;

	public String fullpic;

}
