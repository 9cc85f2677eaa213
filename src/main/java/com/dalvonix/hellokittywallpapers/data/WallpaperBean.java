/*
 * Plain data holder pairing a thumbnail reference with its full picture.
 */
package com.dalvonix.hellokittywallpapers.data;

public class WallpaperBean {

	public String thumbnail;
	public String fullpic;

}
