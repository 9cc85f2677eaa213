/*
 * Plain holder pairing two public strings for one wallpaper, thumbnail and fullpic.
 */
package com.dalvonix.quoteswallpapers.data;

public class WallpaperBean {

	public String thumbnail;
	public String fullpic;
	
}
