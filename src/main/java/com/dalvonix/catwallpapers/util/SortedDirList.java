/*
 * Lists a folder's subfolders and its images (.png, .jpg, .jpeg, any case), skipping images larger
 * than 4 MB. litFile returns one level, with folders first. hasPic searches a folder tree and
 * reports whether any such image exists anywhere below it.
 */
package com.dalvonix.catwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes; an image of exactly this size is still accepted.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the folder and any missing parents. The no-argument constructor does not, since
		// it uses the external storage root.
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long fileSize = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ fileSize);
					return (fileSize <= MAX_ATTACHMENT_UPLOAD_SIZE);
				}
				return false;
			}
		});
		// listFiles gives null when the path is not a readable folder; that case and an empty
		// folder both return an empty array, never null.
		if (temp != null && temp.length > 0) {
			Arrays.sort(temp, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					// Folders sort before files. Arrays.sort on objects is stable, so within each
					// group the order listFiles gave is kept.
					if (file1.isFile() && file2.isDirectory())
						return 1;
					else if (file1.isFile() && file2.isFile())
						return 0;
					else if (file1.isDirectory() && file2.isFile())
						return -1;
					return 0;
				}
			});

		} else {
			temp = new File[] {};
		}
		return temp;
	}

	public boolean hasPic(File filePath) {
		File[] temp = filePath.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return true;
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long fileSize = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ fileSize);
					return (fileSize <= MAX_ATTACHMENT_UPLOAD_SIZE);
				}
				return false;
			}
		});
		if (temp != null && temp.length > 0) {
			for (File f : temp) {
				// Any accepted non-folder entry is an image within the size limit, so finding one
				// ends the search.
				if (!f.isDirectory()) {
					return true;
				}
				// Depth-first: a subfolder is searched completely before the next entry. Folders
				// without any image are passed over.
				if (hasPic(f)) {
					return true;
				} else {
					continue;
				}
			}
			return false;
		}
		return false;
	}
}
