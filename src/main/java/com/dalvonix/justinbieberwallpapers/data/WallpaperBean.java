/*
 * Holds one wallpaper as two strings, a thumbnail and a full picture, with no behavior.
 */
package com.dalvonix.justinbieberwallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
