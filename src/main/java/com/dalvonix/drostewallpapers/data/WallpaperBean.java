/*
 * Holds the thumbnail and full-size picture references of one wallpaper.
 */
package com.dalvonix.drostewallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
