/*
 * Plain holder pairing a full-picture string with a thumbnail string for one wallpaper.
 */
package com.dalvonix.nbawallpapers.data;

public class WallpaperBean {

	public String fullpic;
	public String thumbnail;
}
