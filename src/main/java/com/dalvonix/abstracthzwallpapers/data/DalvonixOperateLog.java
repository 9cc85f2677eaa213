package com.dalvonix.abstracthzwallpapers.data;

/**
 * One row of the operation log. toString gives the record as it goes into the log POST body:
 * action, url and timestamp separated by tabs, ended by a newline, so that records can be joined
 * one after another.
 */
public class DalvonixOperateLog {
	private String id;
	private String action;
	private String url;
	private String timestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return action + "\t" + url + "\t" + timestamp + "\n";
	}
}
