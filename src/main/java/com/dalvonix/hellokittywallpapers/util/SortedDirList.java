/*
 * Lists image files and subdirectories of one directory for browsing. litFile returns the
 * subdirectories plus .png, .jpg and .jpeg files of at most MAX_ATTACHMENT_UPLOAD_SIZE bytes,
 * directories first, and hasPic walks a tree with the same filter to tell whether any such image
 * exists at any depth.
 */
package com.dalvonix.hellokittywallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	/**
	 * 4194304 bytes is 4 × 1024 × 1024, i.e. 4 MiB; larger images are filtered out.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4194304;

	String[] list;
	private File path;

	public SortedDirList(File file) {
		path = file;
		// Creates the directory and any missing parents; the no-argument constructor below does
		// not.
		path.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String fileName) {
		this(new File(fileName));
	}

	public File[] litFile() {
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}

				// Extension match ignores case, so PHOTO.JPG is accepted.
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ size);
					return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
				} else {
					return false;
				}
			}
		};

		File[] temp = path.listFiles(filter);
		if (temp != null && temp.length > 0) {
			// Only directory-versus-file pairs differ; Arrays.sort is stable for objects, so files
			// keep their listFiles order after all directories.
			Arrays.sort(temp, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					int compare = 0;
					if (file1.isFile() && file2.isDirectory()) {
						compare = 1;
					} else if (file1.isFile() && file2.isFile()) {
						compare = 0;
					} else {
						if (file1.isDirectory() && file2.isFile()) {
							compare = -1;
						}
					}
					return compare;
				}

			});
		} else {
			// listFiles gives null when path is not a readable directory; an empty array is
			// returned instead.
			temp = new File[] {};
		}
		return temp;
	}

	public boolean hasPic(File path) {

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}

				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ size);
					return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
				} else {
					return false;
				}
			}
		};

		File[] temp = path.listFiles(filter);
		if (temp != null && temp.length > 0) {
			boolean result = false;
			// Stops at the first accepted file, recursing into each subdirectory in turn until one
			// yields a picture.
			for (File f : temp) {
				if (!f.isDirectory()) {
					result = true;
					break;
				} else if (hasPic(f)) {
					result = true;
					break;
				}
			}
			return result;
		} else {
			return false;
		}
	}
}
