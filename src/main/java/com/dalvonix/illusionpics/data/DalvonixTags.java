package com.dalvonix.illusionpics.data;

import android.graphics.Bitmap;

/**
 * One tag of the upload form: its name as shown, the value sent, its cover and whether it is
 * checked in the tags dialog.
 */
public class DalvonixTags {
	private String tag;
	private String value;
	private String cover;
	private Bitmap bitmap;
	private boolean check;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
