/*
 * Holds one wallpaper's pair of image references: the full picture and its thumbnail.
 */
package com.dalvonix.creativewallpapers.data;

public class WallpaperBean {
    public String fullpic;
    public String thumbnail;
}
