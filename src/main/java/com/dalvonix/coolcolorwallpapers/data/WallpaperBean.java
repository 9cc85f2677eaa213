/*
 * Plain holder for one wallpaper's thumbnail address and full-size image address.
 */
package com.dalvonix.coolcolorwallpapers.data;

public class WallpaperBean {
	public String thumbnail;// 缩略图
	public String fullpic;// 全尺寸图片地址
}
