/*
 * Pairs one wallpaper's full-size picture string with its thumbnail string.
 */
package com.dalvonix.christmaswallpapers.data;


public class WallpaperBean {
    public String fullpic;
    public String thumbnail;
}
