package com.dalvonix.abstracthzwallpapers.data;

import android.graphics.Bitmap;

/**
 * A picture source of the category view: its title, the section it is listed under, the list URL
 * it opens, and its cover (URL and downloaded bitmap).
 */
public class DalvonixCategory {
	private String title;
	private String section;
	private String sourceurl;
	private String cover;
	private Bitmap bitmap;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getSourceurl() {
		return sourceurl;
	}

	public void setSourceurl(String sourceurl) {
		this.sourceurl = sourceurl;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
