/*
 * Plain holder pairing two public string fields, thumbnail and fullpic, with no behavior of its
 * own.
 */
package com.dalvonix.funnypics.data;

public class WallpaperBean {

	public String thumbnail;
	public String fullpic;

}
