/*
 * Lists a directory's subdirectories and small image files with directories first, and checks
 * recursively whether a tree holds any such image. Both methods use the same filter: every
 * directory passes, and .png, .jpg or .jpeg files, matched case-insensitively, pass only up to
 * MAX_ATTACHMENT_UPLOAD_SIZE. The File constructor creates the directory if needed, while the
 * no-argument one points at the external storage root without creating anything.
 */
package com.dalvonix.happynewyearwallpaper.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
		private File path;
		String[] list;
		/**
		 * 4 * 1024 * 1024 is 4194304 bytes; a file of exactly that size still passes the filter.
		 */
		public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

		public SortedDirList(File dir) {
			path = dir;
			// Ensure that the directory path exists
			dir.mkdirs();
		}

		public SortedDirList() {
			path = Environment.getExternalStorageDirectory();
		}

		public SortedDirList(String dir) {
			this(new File(dir));
		}

		public File[] litFile() {
			FileFilter filter = new FileFilter() {
				// Accept directories and image files no larger than the size limit
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;
					String name = file.getName().toLowerCase();
					boolean flag = false;
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long size = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);
						flag = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					}
					return flag;

				}
			};

			// listFiles gives null when path is not a readable directory; both that case and an
			// empty result return a zero-length array, never null.
			File[] files = path.listFiles(filter);
			if (files != null && files.length > 0) {
				// Directories before files
				Arrays.sort(files, new Comparator<File>() {

					@Override
					public int compare(File o1, File o2) {
						// Two files or two directories compare equal, and Arrays.sort is stable
						// for objects, so listFiles' order is kept within each group.
						if (o1.isFile() && o2.isDirectory()) {
							return 1;
						} else if (o1.isFile() && o2.isFile()) {
							return 0;
						} else if (o1.isDirectory() && o2.isFile()) {
							return -1;
						}
						return 0;
					}
				});
			} else {
				files = new File[0];
			}
			return files;
		}
		
		/**
		 * Searches depth-first and returns true at the first image found directly in rtf or in any
		 * subdirectory below it. An empty or unreadable directory gives false.
		 */
		public boolean hasPic(File rtf) {
			boolean bhas=false;
			FileFilter filter = new FileFilter() {
				// Accept directories and image files no larger than the size limit
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;
					String name = file.getName().toLowerCase();
					boolean flag = false;
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long size = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);
						flag = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					}
					return flag;

				}
			};

			File[] files = rtf.listFiles(filter);
			
			if (files != null && files.length > 0) {
				for(File file:files){
					if(!file.isDirectory()){
						bhas=true;
						break;
					}
					if(hasPic(file)){
						bhas=true;
						break;
					}
				}
			} 
			return bhas;
		}
	}
