/*
 * Holds one wallpaper's thumbnail and full-size picture references as two public strings.
 */
package com.dalvonix.mileycyruswallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
