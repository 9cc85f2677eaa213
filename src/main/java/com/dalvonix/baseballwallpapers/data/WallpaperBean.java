/*
 * Pairs one wallpaper's thumbnail reference with its full-size picture reference.
 */
package com.dalvonix.baseballwallpapers.data;

public class WallpaperBean {
        public String thumbnail; //缩列图
        public String fullpic; //实际图
}
