/*
 * Holds one wallpaper's thumbnail address and full-size picture address as public strings.
 */
package com.dalvonix.basketballwallpapers.data;

public class WallpaperBean {
	public String	thumbnail;
	public String	fullpic;
}
