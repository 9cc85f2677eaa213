/*
 * Holds one wallpaper entry as two strings: a thumbnail reference and a full-picture reference.
 */
package com.dalvonix.funnyanimewallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
