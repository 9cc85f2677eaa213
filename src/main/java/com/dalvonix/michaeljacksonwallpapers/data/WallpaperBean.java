/*
 * Plain holder pairing two public strings for one wallpaper: a thumbnail and a full picture.
 */
package com.dalvonix.michaeljacksonwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
	
}
