/*
 * Plain holder for a wallpaper's thumbnail URL and full-picture URL.
 */
package com.dalvonix.carwallpapers.data;

public class WallpaperBean {
	public String thumbnail, fullpic; // 缩略图和全图的URL
}
