package com.dalvonix.illusionpics.data;

import android.graphics.Bitmap;

/**
 * One picture source of the category list: a server section's entry, or "Favorites" and
 * "History", which have a title only. The bitmap is its downloaded cover.
 */
public class DalvonixCategory {
	private String title;
	private String description;
	private String query;
	private String provider;
	private String cover;
	private String sourceurl;
	private String channelid;
	private String section;
	private Bitmap bitmap;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSourceurl() {
		return sourceurl;
	}

	public void setSourceurl(String sourceurl) {
		this.sourceurl = sourceurl;
	}

	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
