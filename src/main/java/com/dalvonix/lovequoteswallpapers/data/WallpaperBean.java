/*
 * Plain data holder with two public, mutable string fields and no behavior.
 */
package com.dalvonix.lovequoteswallpapers.data;

public class WallpaperBean {
	public String thumbnail;
	public String fullpic;
}
