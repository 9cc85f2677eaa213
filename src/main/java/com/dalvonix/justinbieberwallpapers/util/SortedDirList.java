/*
 * Lists a directory's subdirectories and its image files of at most 4 MiB, with directories sorted
 * first, and checks recursively whether a tree holds any such image. Both methods use the same
 * filter: a directory always passes, and a file passes only with a .png, .jpg or .jpeg ending
 * (case-insensitive) and a length up to MAX_ATTACHMENT_UPLOAD_SIZE. With the no-argument
 * constructor the root is external storage.
 */
package com.dalvonix.justinbieberwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 is 4,194,304 bytes; a 4,194,305-byte JPEG is left out.
	 */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	private File path;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the directory and any missing parents, so listing a fresh path gives an empty
		// result.
		path.mkdirs();

	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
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
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						// limit the wallpaper size to 4M
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						// The limit is inclusive: a file of exactly 4,194,304 bytes is kept.
						return (size <= MAX_ATTACHMENT_UPLOAD_SIZE);
					} else {
						return false;
					}
				}
			}

		});
		// listFiles returns null when the path is not a readable directory; that case and an empty
		// listing both become an empty array, so callers never get null.
		if (temp != null && temp.length > 0) {
			// Arrays.sort on objects is stable, so directories move ahead of files while each
			// group keeps the order listFiles gave.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {

					// Keep the folders on the top
					if (object1.isFile() && object2.isDirectory()) {
						return 1;
					} else if (object1.isFile() && object2.isFile()) {
						return 0;
					} else if (object1.isDirectory() && object2.isFile()) {
						return -1;
					} else {
						return 0;
					}

				}
			});
		} else {
			temp = new File[0];
		}
		return temp;
	}
	
	
	/**
	 * Searches depth first and stops at the first image that passes the filter at any depth; a
	 * tree holding only directories, or nothing, gives false.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) {
					return true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						// limit the wallpaper size to 4M
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						return (size <= MAX_ATTACHMENT_UPLOAD_SIZE);
					} else {
						return false;
					}
				}
			}

		});
		if (temp != null && temp.length > 0) {
			for(File t:temp){
				// After filtering, anything that is not a directory is an accepted image.
				if (!t.isDirectory()){
					return true;
				}
				if (hasPic(t)){
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
		
	}

}
