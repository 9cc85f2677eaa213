/*
 * Holds a wallpaper's two picture references: the thumbnail and the full picture.
 */
package com.dalvonix.funnyanimalwallpapers.data;

public class WallpaperBean {
    public String thumbnail;
    public String fullpic;

}
