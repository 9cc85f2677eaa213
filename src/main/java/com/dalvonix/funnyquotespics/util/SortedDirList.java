/*
 * Lists image files and subdirectories of a folder and checks whether a folder tree contains any
 * image. Both methods use the same filter: directories always pass, and files pass only when they
 * end in .png, .jpg or .jpeg (in any letter case) and are no larger than 4 MB. litFile returns one
 * directory level with folders first, and hasPic walks down through subfolders.
 */
package com.dalvonix.funnyquotespics.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image file of exactly this size still passes the
	 * filter.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;// 4M
	String[] list;

	private File path = null;

	public SortedDirList(File path) {
		this.path = path;
		// Only this constructor creates the folder; the no-argument one uses the external storage
		// root as it is.
		path.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String dir){
		this(new File(dir));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return true;
				else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {
						// restrict file size
						long len = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + len);
						return len <= MAX_ATTACHMENT_UPLOAD_SIZE;// return bellow 4M
					} else {
						return false;
					}
				}
			}
		});
		// listFiles yields null when the path is not a readable directory; that case and an empty
		// listing both return an empty array.
		if (temp != null && temp.length > 0) {
			// directories first
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					if (file1.isFile() && file2.isDirectory())
						return 1;
					if (file1.isFile() && file2.isFile())
						return 0;
					if (file1.isDirectory() && file2.isFile())
						return -1;
					return 0;
				}
			});
		} else {
			temp = new File[] {};
		}
		return temp;
	}
	
	public boolean hasPic(File dir) {
		File[] temp = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return true;
				else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {
						// restrict file size
						long len = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + len);
						return len <= MAX_ATTACHMENT_UPLOAD_SIZE;// return bellow 4M
					} else {
						return false;
					}
				}
			}
		});
		// Depth-first search that stops at the first accepted file, so a tree holding only empty
		// folders or oversized images yields false.
		if (temp != null && temp.length > 0) {
			for (File t : temp) {
				if (!t.isDirectory())
					return true;
				if (hasPic(t))
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

}
