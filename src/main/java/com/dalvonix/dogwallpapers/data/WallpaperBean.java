/*
 * Plain holder for one wallpaper's two strings, a thumbnail and a full picture, kept in public
 * fields.
 */
package com.dalvonix.dogwallpapers.data;

public class WallpaperBean {
	
	public  String thumbnail ;
	
	public String fullpic;

	

}
