/*
 * Plain holder pairing a thumbnail string with its full-size picture string.
 */
package com.dalvonix.funnyquotespics.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
