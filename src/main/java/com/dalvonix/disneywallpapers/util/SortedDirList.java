/*
 * Lists a directory's subdirectories and image files, keeping only .png, .jpg and .jpeg files of
 * at most 4194304 bytes, and tests whether such an image exists anywhere below a directory.
 * litFile filters the directory chosen by the constructor and sorts directories ahead of files;
 * hasPic applies the same filter to the directory it is given and recurses into subdirectories.
 * The File and String constructors create the directory first, while the no-argument one uses the
 * external storage root.
 */
package com.dalvonix.disneywallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File list sorter: directories go before files.
 */

public class SortedDirList {
	// 4096 * 1024
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4194304;
	String[] list;
	private File path;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the directory and any missing parents before it is ever listed.
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String pathName) {
		this(new File(pathName));
	}

	/**
	 * Never returns null: a null or empty listing becomes a zero-length array.
	 */
	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png")
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						// A file of exactly 4194304 bytes is kept; one byte more is dropped.
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}
				}
				return false;
			}
		});

		// If we found anything...
		if (temp != null && temp.length > 0)
			// Sort it
			Arrays.sort(temp, new Comparator<File>() {
				// Two files or two directories compare equal, and Arrays.sort on objects is
				// stable, so within each group the listFiles order is kept.
				public int compare(File f1, File f2) {
					// Directories go first
					if (f1.isFile() && f2.isDirectory())
						return 1;
					else if (f1.isFile() && f2.isFile())
						return 0;
					else if (f1.isDirectory() && f2.isFile())
						return -1;
					else
						return 0;
				}
			});
		else
			return temp = new File[0];

		return temp;

	}
	
	public boolean hasPic(File path){
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png")
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}
				}
				return false;
			}
		});
		// If we found anything...
		if (null !=temp && temp.length > 0){
			// A directory counts only if the recursive call finds an image inside it; any other
			// entry passed the filter, so it is already a qualifying image and ends the search.
			for(File f:temp){
				if(f.isDirectory()){
					if(hasPic(f)){
						return true;
					}
				}else{
					return true;
				}
			}
			// Only directories without images were found.
			return false;
		}
		return false;
		
	}
}
