/*
 * Holds one wallpaper's thumbnail and full-size picture strings as public fields.
 */
package com.dalvonix.catwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
