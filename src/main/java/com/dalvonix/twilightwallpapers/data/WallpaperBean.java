/*
 * Holds two public strings for one wallpaper: its thumbnail and its full picture.
 */
package com.dalvonix.twilightwallpapers.data;

public class WallpaperBean {
	public String thumbnail;// 缩略图
	public String fullpic;//原图
}
