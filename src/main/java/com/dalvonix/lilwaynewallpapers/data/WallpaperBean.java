/*
 * Plain holder pairing a wallpaper's thumbnail address with its full-size picture address.
 */
package com.dalvonix.lilwaynewallpapers.data;

public class WallpaperBean {

	/**
	 * 缩略图地址
	 */
	public String thumbnail;
	
	/**
	 * 大图地址
	 */
	public String fullpic;
	
}
