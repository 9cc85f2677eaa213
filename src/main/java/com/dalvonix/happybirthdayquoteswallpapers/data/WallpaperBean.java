/*
 * Pairs a thumbnail string with a full-picture string for one wallpaper.
 */
package com.dalvonix.happybirthdayquoteswallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
