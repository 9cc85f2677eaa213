/*
 * Lists the image files and subdirectories of a folder, or of external storage by default, and can
 * check a directory tree for at least one image. Both methods use the same filter: directories
 * always pass, and .png, .jpg and .jpeg files pass only up to MAX_ATTACHMENT_UPLOAD_SIZE. litFile
 * sorts directories ahead of files. hasPic walks into subdirectories recursively until it finds an
 * image.
 */
package com.dalvonix.funnypics.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	
	/**
	 * 4*1024*1024 = 4194304 bytes; larger images are filtered out of both listings.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4*1024*1024;

	
	String[] list;
	private File path;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the folder and any missing parents so that a later listing has a directory to
		// read.
		path.mkdirs();
	}

	public SortedDirList() {
		// Unlike the other constructors, this one creates no directories.
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	/**
	 * The extension check is case-insensitive because the name is lowercased, so "A.JPG" passes.
	 */
	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return true;
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")){
					
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ size);
					if (size <= MAX_ATTACHMENT_UPLOAD_SIZE)
						return true;
				}
				return false;
			}
		});

		if (temp != null && temp.length > 0) {

			// The comparator returns 0 for two items of the same kind; Arrays.sort on objects is
			// stable, so it only moves directories ahead of files and keeps the listing order
			// within each group.
			Arrays.sort(temp, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					int cpt = 0;
					if (o1.isFile() && o2.isDirectory()) {
						cpt = 1;
					} else if (o1.isFile() && o2.isFile()) {
					} else if (o1.isDirectory() && o2.isFile()) {
						cpt = -1;
					}
					return cpt;
				}
			});
		} else {
			// An empty array replaces the null that listFiles returns on failure, so callers can
			// iterate without a null check.
			temp = new File[0];
		}
		return temp;
	}
	
	/**
	 * Depth-first search: it returns true at the first matching file at any depth, and false for a
	 * tree that holds only folders or a directory it cannot list.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return true;
				String name = pathname.getName().toLowerCase();
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
							+ size);
					if (size <= MAX_ATTACHMENT_UPLOAD_SIZE)
						return true;
				}
				return false;
			}
		});

		if (temp != null && temp.length > 0) {
			
			for (File f : temp){
				if(!f.isDirectory()){
					return true;
				}
				else{
					if(hasPic(f)){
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
