/*
 * Lists a directory's subfolders and small image files, and checks a folder tree for at least one
 * such image. A file counts as an image when its lower-cased name ends in .png, .jpg or .jpeg and
 * its size is at most MAX_ATTACHMENT_UPLOAD_SIZE. The same filter is written out in both litFile
 * and hasPic, so a change to one must be copied to the other. The File and String constructors
 * create the directory. The no-argument form points at the external storage root and creates
 * nothing.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	private File path;
	String[] list;

	/**
	 * 4*1024*1024 = 4,194,304 bytes.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE =4*1024*1024;  

	public SortedDirList(File path) {
		this.path = path;
		// Creates the directory along with any missing parents.
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	/**
	 * Delegates so a string path is created as well.
	 */
	public SortedDirList(String path) {
		this(new File(path));
	}

	/**
	 * filter the file that you needed
	 * 
	 * @return directories first, then the images no larger than MAX_ATTACHMENT_UPLOAD_SIZE
	 */
	public File[] litFile() {
		// listFiles returns null when the path is not a readable directory; that case is handled
		// below.
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {

					// Lower-casing lets names such as PHOTO.JPG match.
					String fileName = pathname.getName().toLowerCase();

					if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);

						// Strict greater-than, so a file of exactly 4,194,304 bytes is still
						// accepted.
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
							return false;
						} else {
							return true;
						}
					}

				}
				return false;
			}

		});

		if (null != temp && temp.length > 0) {

			// The comparator only ranks directories before files. Arrays.sort on objects is
			// stable, so within each group entries keep the order listFiles gave, and that order
			// is not defined.
			Arrays.sort(temp, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {

					if (file1.isFile() && file2.isDirectory()) {
						return 1;
					} else if (file1.isFile() && file2.isFile()) {
						return 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						return -1;
					} else if (file1.isDirectory() && file2.isDirectory()) {
						// we don't care because all are dir
						return 0;
					}

					return 0;
				}
			});
		} else {
			// An empty array instead of null lets callers loop without a null check.
			temp = new File[0];
		}
		return temp;
	}
	/**
	 * Depth-first search. It returns true at the first accepted non-directory entry, and otherwise
	 * recurses into each subfolder in listing order.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {

					String fileName = pathname.getName().toLowerCase();

					if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);

						if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
							return false;
						} else {
							return true;
						}
					}

				}
				return false;
			}

		});

		if (null != temp && temp.length > 0) {
			for (File file : temp) {
				// Any non-directory left after the filter is an accepted image.
				if (!file.isDirectory()) {
					return true;
				} else if (hasPic(file)) {
					return true;
				}
				
			}
			// An empty listing, a null listing or a tree with no match gives false.
			return false;
		}
		return false;
	}

}
