/*
 * Holds two strings for one wallpaper: its thumbnail and its full-screen image.
 */
package com.dalvonix.nflwallpapers.data;

public class WallpaperBean{
	public String thumbnail;//缩略图
	public String fullpic;//全屏图
}
