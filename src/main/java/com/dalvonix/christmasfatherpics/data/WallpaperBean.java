/*
 * Plain holder of two public string fields, thumbnail and fullpic, with no logic.
 */
package com.dalvonix.christmasfatherpics.data;

public class WallpaperBean {

	 public String thumbnail;
	 public String fullpic;
}
