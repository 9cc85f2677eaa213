/*
 * Lists and searches a directory for PNG and JPEG files of at most MAX_ATTACHMENT_UPLOAD_SIZE
 * bytes, always accepting subdirectories so callers can browse into them. litFile returns one
 * level with directories sorted ahead of files, and hasPic searches the whole tree for at least
 * one matching file. The path is fixed at construction: the File and String constructors create it
 * with mkdirs, the no-argument one uses external storage as it is.
 */
package com.dalvonix.illusionpics.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Utils to help to filter the picture with below 4M.
 */
public class SortedDirList {
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly that size still passes.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024; // 4M

	private File path;
	String[] list;

	public SortedDirList(File path) {
		this.path = path;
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

			public boolean accept(File pathname) {
				boolean isPic = false;
				if (pathname.isDirectory())
					isPic = true;
				else {
					String filename = pathname.getName().toLowerCase();
					// The name is lowercased first, so a.JPG passes; any other extension is
					// rejected whatever its size.
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" +pathname.getName() + ">>>>size :" +size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE)
							isPic = true;
					}
					
				}
				return isPic;
			}

		});
		// listFiles gives null when the path is not a readable directory; that and an empty result
		// both yield an empty array, never null.
		if (temp != null && temp.length > 0) {
			// directories first, then files
			Arrays.sort(temp, new Comparator<File>() {
				// Same-kind pairs compare equal and Arrays.sort on objects is stable, so the
				// listFiles order is kept within each group.
				public int compare(File f1, File f2) {
					if (f1.isFile() && f2.isDirectory())
						return 1;
					if (f1.isFile() && f2.isFile())
						return 0;
					if (f1.isDirectory() && f2.isFile())
						return -1;
					return 0;
				}
			});
		} else {
			temp = new File[0];
		}
		return temp;
	}
	
	public boolean hasPic(File path) {
		boolean isExist = false;
		File[] temp = path.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				boolean isPic = false;
				if (pathname.isDirectory())
					isPic = true;
				else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" +pathname.getName() + ">>>>size :" +size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE)
							isPic = true;
					}
					
				}
				return isPic;
			}

		});
		
		// Depth-first: stops at the first accepted file, and a subdirectory counts only if its own
		// subtree holds one, so a tree of empty folders gives false.
		if (temp != null && temp.length > 0) {
			for (File f:temp) {
				if (!f.isDirectory()) {
					isExist = true;
					break;
				} else {
					isExist = hasPic(f);
					if (isExist)
						break;
				}
			}
		}
		return isExist;
	}
}
