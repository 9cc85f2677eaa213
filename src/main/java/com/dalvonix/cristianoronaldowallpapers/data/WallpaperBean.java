/*
 * Carries two strings for one wallpaper: a thumbnail and a full picture.
 */
package com.dalvonix.cristianoronaldowallpapers.data;

public class WallpaperBean {

	public String thumbnail;

	public String fullpic;
}
