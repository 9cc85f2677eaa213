/*
 * Lists a directory's subfolders together with PNG, JPG and JPEG images of at most 4 MiB, with
 * folders sorted ahead of files, and checks recursively whether a folder tree holds any such
 * image. The directory comes from the constructor: either a given path, created if missing, or the
 * external storage root. litFile and hasPic apply the same filter.
 */
package com.dalvonix.harrypotterwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a 4,194,305-byte .jpg is left out.
	 */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	String[] list;
	private File path = null;

	public SortedDirList(File dir) {
		path = dir;
		// Creates the folder and any missing parents so there is a directory to list; the
		// no-argument constructor skips this.
		path.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File tempFiles[] = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.isDirectory()) {
					result = true;
				} else {
					// Lower-casing first lets names such as A.JPG or b.Png match as well.
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName()
								+ ">>>>size :" + size);
						result = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					}
				}
				return result;
			}
		});

		// listFiles returns null when the path is not a readable directory; both null and no
		// matches become an empty array, so callers never receive null.
		if ((null != tempFiles) && (tempFiles.length > 0)) {
			// Only folders versus files are ordered; because Arrays.sort on objects is stable,
			// each group keeps the order listFiles gave.
			Arrays.sort(tempFiles, new Comparator<File>() {
				public int compare(File object1, File object2) {
					int result = 0;
					if (object1.isFile() && object2.isDirectory()) {
						result = 1;
					} else if (object1.isFile() && object2.isFile()) {
						result = 0;
					} else if (object1.isDirectory() && object2.isFile()) {
						result = -1;
					}
					return result;
				}

			});
		} else {
			tempFiles = new File[0];
		}

		return tempFiles;
	}

	public boolean hasPic(File path) {
		File tempFiles[] = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.isDirectory()) {
					result = true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName()
								+ ">>>>size :" + size);
						result = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					}
				}
				return result;
			}
		});

		if ((null != tempFiles) && (tempFiles.length > 0)) {
			// The first matching file ends the search; subfolders are searched depth-first,
			// returning as soon as one holds a picture.
			for (File f : tempFiles) {
				if (!f.isDirectory()) {
					return true;
				} else {
					if (hasPic(f)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}

		return false;
	}

}
