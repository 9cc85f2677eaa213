/*
 * Holds one wallpaper's thumbnail and full-size image addresses as public fields.
 */
package com.dalvonix.eminemwallpapers.data;

/**
 * 创建数据BEAN类，保存从服务器端获取的数据 :thumbnail为缩略图地址,fullpic为大图地址
 * 
 *
 */

public class WallpaperBean {

	public String thumbnail;
	public String fullpic;

}
