/*
 * Plain holder pairing a wallpaper's thumbnail string with its full-picture string.
 */
package com.dalvonix.ladygagawallpapers.data;

public class WallpaperBean {
    public String thumbnail;
    public String fullpic;
}
