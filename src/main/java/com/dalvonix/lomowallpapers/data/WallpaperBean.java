/*
 * Pairs a wallpaper's thumbnail string with its full-picture string, as public fields with no
 * checks.
 */
package com.dalvonix.lomowallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
