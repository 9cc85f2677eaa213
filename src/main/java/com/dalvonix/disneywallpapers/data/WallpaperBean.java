/*
 * Holds the image address strings for one wallpaper: the full picture and its thumbnail.
 */
package com.dalvonix.disneywallpapers.data;

public class WallpaperBean {
	public String fullpic;
	public String thumbnail;
}
