/*
 * Plain holder with public fields for one wallpaper's thumbnail string and full-picture string.
 */
package com.dalvonix.taylorswiftwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
