/*
 * Holds one wallpaper's thumbnail and full-size picture strings.
 */
package com.dalvonix.christmastreepics.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
