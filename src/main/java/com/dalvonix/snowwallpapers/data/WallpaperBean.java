/*
 * Holds a wallpaper's thumbnail and fullpic strings as two public fields.
 */
package com.dalvonix.snowwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
