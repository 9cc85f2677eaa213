package com.dalvonix.abstracthzwallpapers.data;

/**
 * One picture of a list page: its thumbnail and full-size URLs.
 */
public class DalvonixWallpaper {
	public String thumbnail;
	public String fullpic;
}
