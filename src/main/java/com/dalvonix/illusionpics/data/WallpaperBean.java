package com.dalvonix.illusionpics.data;

/**
 * Wallpaper data struct
 */
public class WallpaperBean {
	/**
	 * Thumbnail and full-size picture locations; both stay null until a caller sets them.
	 */
	public String thumbnail;
	public String fullpic;
}
