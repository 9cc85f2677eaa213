/*
 * Lists one directory's subdirectories and its PNG, JPG or JPEG files of at most 4 MiB, with
 * directories first. It also checks recursively whether a directory tree holds any such image.
 * Both methods use the same filter: directories always pass, and other files pass only by a
 * case-insensitive extension and their size.
 */
package com.dalvonix.coolcolorwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	private File path;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image of exactly this size still passes, because the
	 * filter rejects only sizes strictly greater.
	 */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	public SortedDirList(File path) {
		this.path = path;
		// Only the File and String constructors create the directory and its parents; the
		// no-argument one uses the external storage root as it is.
		path.mkdirs();
	}

	public SortedDirList(){
		path = Environment.getExternalStorageDirectory();
	}
	
	public SortedDirList(String sd) {
		this(new File(sd));
	}

	/**
	 * Never returns null: an unreadable directory or one with nothing accepted gives an empty
	 * array.
	 */
	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File dir) {
				boolean result = false;
				if (dir.isDirectory()) {
					result = true;
				} else {
					String name = dir.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {

						// 大于4M 的图片不添加
						long sizes = dir.length();
						AWLog.i("FILE name:" + dir.getName() + ">>>>size :" + sizes);
						result = ((sizes > MAX_ATTACHMENT_UPLOAD_SIZE) ? false : true);
					}
				}

				return result;
			}
		});

		if (temp != null && temp.length > 0) {
			// Ranks files after directories and returns 0 within each group; Arrays.sort on
			// objects is stable, so each group keeps the order listFiles gave.
			Arrays.sort(temp, new Comparator<File>() {

				public int compare(File arg0, File arg1) {

					if (arg0.isFile() && arg1.isDirectory()) {
						return 1;
					} else if (arg0.isFile() && arg1.isFile()) {
						return 0;
					} else if (arg0.isDirectory() && arg1.isFile()) {
						return -1;
					}
					return 0;
				}
			});

		} else {
			temp = new File[0];
		}

		return temp;
	}

	/**
	 * Depth-first in listFiles order: returns true at the first accepted image here or in any
	 * nested directory, and false for an unreadable or image-free tree. The parameter shadows the
	 * field, so the list's own path plays no part.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File dir) {
				boolean result = false;
				if (dir.isDirectory()) {
					result = true;
				} else {
					String name = dir.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {

						// 大于4M 的图片不添加
						long sizes = dir.length();
						AWLog.i("FILE name:" + dir.getName() + ">>>>size :" + sizes);
						result = ((sizes > MAX_ATTACHMENT_UPLOAD_SIZE) ? false : true);
					}
				}

				return result;
			}
		});

		if (temp != null && temp.length > 0) {
			for (File f : temp) {
				if (!f.isDirectory()) {
					return true;
				} else {
					if (hasPic(f)) {
						return true;
					}
				}
			}
		}

		return false;
	}

}
