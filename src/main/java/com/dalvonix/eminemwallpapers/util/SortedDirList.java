/*
 * Lists an image folder for browsing. litFile returns its subdirectories followed by png, jpg and
 * jpeg files of at most 4 MiB, and hasPic walks a tree depth-first to tell whether any such image
 * exists below a directory. Both apply the same filter rule; the path set by a constructor is read
 * only by litFile.
 */
package com.dalvonix.eminemwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; larger images are filtered out.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	/**
	 * Creates the directory chain if missing; the no-argument constructor uses the external
	 * storage root without creating anything.
	 */
	public SortedDirList(File pathf) {
		this.path = pathf;
		pathf.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String pathf) {
		this(new File(pathf));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				boolean res = true;
				if (pathname.isDirectory()) {
					res = true;
				} else {
					// Lower-casing makes the extension test case-insensitive, so PHOTO.JPG passes.
					String filename_temp = pathname.getName().toLowerCase()
							.toString();
					if (filename_temp.endsWith(".png")
							|| filename_temp.endsWith(".jpg")
							|| filename_temp.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						res = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					} else {
						res = false;
					}

				}

				return res;
			}
		});
		if (temp != null && temp.length > 0) {
			// Only directory-versus-file order is decided; Arrays.sort on objects is stable, so
			// within each group the order listFiles gave is kept.
			Arrays.sort(temp, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					int result = 0;
					if (file1.isFile() && file2.isDirectory()) {
						result = 1;
					} else if (file1.isFile() && file2.isFile()) {
						result = 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						result = -1;
					} else {
						result = 0;
					}
					return result;
				}
			});
		} else {
			// listFiles returns null for a missing or non-directory path; callers get an empty
			// array instead.
			temp = new File[] {};
		}
		return temp;
	}
	/**
	 * Stops at the first qualifying file; a subdirectory holding nothing qualifying returns false
	 * and the loop goes on. A path that is not a directory lists as null and returns false.
	 */
	public boolean hasPic(File path) {
		
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				boolean res = true;
				if (pathname.isDirectory()) {
					res = true;
				} else {
					String filename_temp = pathname.getName().toLowerCase()
							.toString();
					if (filename_temp.endsWith(".png")
							|| filename_temp.endsWith(".jpg")
							|| filename_temp.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						res = size <= MAX_ATTACHMENT_UPLOAD_SIZE;
					} else {
						res = false;
					}

				}

				return res;
			}
		});
		if (temp != null && temp.length > 0) {
			for(File f:temp){
				if(!f.isDirectory()){
					return true;
				}else{
					if(hasPic(f)==true){
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
