/*
 * Lists a directory's subdirectories and small image files with directories first, and checks
 * whether a directory tree holds any such image. Both methods use the same filter: directories
 * always pass, and .png, .jpg or .jpeg files pass only when they are no larger than the size
 * limit, with the extension matched case-insensitively.
 */
package com.dalvonix.basketballwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image of exactly this size is still accepted.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;

	String[] list;
	private File path;

	public SortedDirList(File f) {
		this.path = f;
		// Creates the directory and any missing parents so that listing it can find entries; the
		// boolean result is ignored.
		f.mkdirs();
	}

	public SortedDirList() {
		// The external storage root is used as is, without creating anything.
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String f) {
		this(new File(f));
	}

	/**
	 * Returns an empty array, never null, when the directory is missing, unreadable or holds no
	 * matching entries.
	 */
	public File[] litFile() {
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				boolean b = false;
				if (file.isDirectory()) {
					b = true;
				} else {
					String name = file.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {

						long size = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);

						b = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					} else {
						b = false;
					}
				}
				return b;
			}
		};
		File files[] = this.path.listFiles(filter);
		if (files != null && files.length > 0) {
			// Arrays.sort on objects is stable, so directories move ahead of files while each
			// group keeps the order listFiles returned.
			Arrays.sort(files, new Comparator<File>() {

				public int compare(File f1, File f2) {
					int cp = 0;

					if (f1.isFile() && f2.isDirectory()) {
						cp = 1;
					} else if (f1.isFile() && f2.isFile()) {
						cp = 0;
					} else if (f1.isDirectory() && f2.isFile()) {
						cp = -1;
					} else {
						cp = 0;
					}
					return cp;
				}

			});
		} else {
			files = new File[] {};
		}
		return files;
	}

	/**
	 * Searches depth first and stops at the first accepted file; a subdirectory counts only if
	 * something nested inside it holds such a file.
	 */
	public boolean hasPic(File f) {
		boolean has = false;
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				boolean b = false;
				if (file.isDirectory()) {
					b = true;
				} else {
					String name = file.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long size = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);
						b = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					} else {
						b = false;
					}
				}
				return b;
			}
		};
		File files[] = f.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File sFile : files) {
				if (!sFile.isDirectory()) {
					has = true;
					break;
				} else {
					has = hasPic(sFile);
					if (has)
						break;
				}
			}
		} else {
			has = false;
		}
		return has;
	}
}
