/*
 * Holds one wallpaper's thumbnail address and full-size picture address.
 */
package com.dalvonix.taylorlautnerwallpapers.data;

public class WallpaperBean {
	/**
	 * 缩略图地址
	 */
	public String thumbnail;
	/**
	 * 原图地址
	 */
	public String fullpic;
}
