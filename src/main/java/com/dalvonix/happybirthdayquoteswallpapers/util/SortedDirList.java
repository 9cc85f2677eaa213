/*
 * Lists a directory's subfolders and image files, and checks whether a folder tree holds any
 * image. Both methods accept folders, plus .png, .jpg and .jpeg files of at most
 * MAX_ATTACHMENT_UPLOAD_SIZE bytes, with the extension matched case-insensitively. litFile then
 * sorts folders ahead of files, while hasPic recurses depth-first into folders and stops at the
 * first accepted file.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 1024*1024*4 = 4,194,304 bytes; a file of exactly this size is still accepted, because the
	 * filter rejects only sizes strictly greater.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024*1024*4;
		

		String[] list;

		private File path;
		/**
		 * Creates the directory and any missing parents; the no-argument constructor uses external
		 * storage as it is and skips this step.
		 */
		public SortedDirList(File path) {
			this.path = path;
			path.mkdirs();
		}
		
		public SortedDirList(String pathName) {
			this(new File(pathName));
		}
		
		public SortedDirList() {
			this.path = Environment.getExternalStorageDirectory();
		}

		/**
		 * Returns an empty array rather than null when listFiles yields null (a missing path or
		 * one that is not a directory) or finds no matching entries.
		 */
		public File[] litFile() {
			File[] temp = path.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					}
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE ) {
							return false;
						} else {
							return true;
						}
					}
					return false;
				}
			});

			// folders before files
			if (temp != null && temp.length > 0) {
				// The comparator ranks only a folder against a file; two folders or two files
				// compare equal, and Arrays.sort on objects is stable, so their listing order is
				// kept.
				Arrays.sort(temp, new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						if (file1.isFile() && file2.isDirectory()) {
							return 1;
						} else if (file1.isFile() && file2.isFile()) {
							return 0;
						} else if (file1.isDirectory() && file2.isFile()) {
							return -1;
						}
						return 0;
					}
				});
			} else {
				temp = new File[] {};
			}
			return temp;

		}
		
		
		public boolean hasPic(File path) {
			File[] temp = path.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					}
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE ) {
							return false;
						} else {
							return true;
						}
					}
					return false;
				}
			});

			if (temp != null && temp.length > 0) {
				for (File file : temp) {
					if (!file.isDirectory()) {
						return true;
					} else {
						if (hasPic(file)) {
							return true;
						} else {
							continue;
						}
					}
				}
			} else {
				return false;
			}
			return false;
		}
	}
