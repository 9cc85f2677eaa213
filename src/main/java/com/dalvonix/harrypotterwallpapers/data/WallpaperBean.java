/*
 * Holds two public strings for one wallpaper entry, fullpic and thumbnail, with no behavior of its
 * own.
 */
package com.dalvonix.harrypotterwallpapers.data;

public class WallpaperBean {

	public String fullpic;
	public String thumbnail;
}
