/*
 * Lists a directory's subdirectories and its PNG, JPG and JPEG files no larger than
 * MAX_ATTACHMENT_UPLOAD_SIZE, directories first, and tests whether a tree holds any such picture.
 * The File and String constructors create the directory with mkdirs, while the no-argument one
 * points at external storage and creates nothing. litFile and hasPic apply the same filter, and
 * hasPic recurses into each subdirectory it accepts.
 */
package com.dalvonix.mileycyruswallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a picture of exactly that size passes because the test is
	 * <=.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	public SortedDirList(File path) {
		this.path = path;
		this.path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String pathName) {
		this(new File(pathName));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				boolean isOK = false;
				if (pathname.isDirectory()) {
					isOK = true;
				} else {
					// Lowercasing lets "A.JPG" match the extension tests too.
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							isOK=true;
						}
					}
				}
				return isOK;
			}
		});
		if (null != temp && temp.length > 0) {
			// directories before files
			Arrays.sort(temp, new Comparator<File>() {

				public int compare(File file1, File file2) {
					int ret = 0;
					if (file1.isFile() && file2.isDirectory()) {
						ret = 1;
					} else if (file1.isFile() && file2.isFile()) {
						ret = 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						ret = -1;
					}
					return ret;
				}
			});
		} else {
			// A null from listFiles (missing, unreadable or not a directory) and an empty listing
			// both become an empty array.
			temp = new File[] {};
		}
		return temp;
	}

	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				boolean isOK = false;
				if (pathname.isDirectory()) {
					isOK = true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							isOK=true;
						}
					}
				}
				return isOK;
			}
		});
		// The first qualifying file returns true; a subdirectory counts only if the recursive call
		// finds a picture in it, so a tree of empty folders gives false.
		if (null != temp && temp.length > 0) {
			for (File file : temp) {
				if (file.isDirectory()) {
					if (hasPic(file))
						return true;
				} else
					return true;
			}
		} else {
			return false;
		}
		return false;
	}
}
