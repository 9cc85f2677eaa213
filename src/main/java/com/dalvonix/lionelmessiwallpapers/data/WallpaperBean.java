/*
 * Holds one wallpaper's thumbnail and full picture strings as public fields.
 */
package com.dalvonix.lionelmessiwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
