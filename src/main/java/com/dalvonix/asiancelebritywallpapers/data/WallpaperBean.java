package com.dalvonix.asiancelebritywallpapers.data;

/**
 * Holds the thumbnail and full-size picture references for one wallpaper.
 */
public class WallpaperBean
{
    // thumbnail 缩略图
    // fullpic 原图
    public String thumbnail,fullpic;

}
