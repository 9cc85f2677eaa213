/*
 * Plain holder pairing a wallpaper's full-picture and thumbnail strings, set directly.
 */
package com.dalvonix.funnycatwallpapers.data;

public class WallpaperBean {
	public String fullpic;
	public String thumbnail;
	
}
