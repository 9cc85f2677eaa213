/*
 * Lists one directory's subfolders and image files, folders first, and checks recursively whether
 * a folder tree contains any image. Only .png, .jpg and .jpeg files up to
 * MAX_ATTACHMENT_UPLOAD_SIZE pass, matched case-insensitively. The no-argument constructor uses
 * the external storage root; the others create the directory first.
 */
package com.dalvonix.graffitiwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	String[] list;
	private File path;
	/**
	 * 4 × 1024 × 1024 = 4,194,304 bytes; a file of exactly this size still passes the filter.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = (1024 * 1024 * 4);

	public SortedDirList(File path) {
		this.path = path;
		this.path.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String pathName) {
		this(new File(pathName));
	}

	/**
	 * Never returns null: a missing or unreadable directory gives an empty array.
	 */
	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else {
					String name = file.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long currSize = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + currSize);
						if (currSize <= MAX_ATTACHMENT_UPLOAD_SIZE)// return imgs up to 4m
							return true;
						else
							return false;
					}
				}
				return false;
			}
		});
		// directories first, then files
		if (temp != null && temp.length > 0)
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					if (file1.isFile() && file2.isDirectory())
						return 1;
					else if (file1.isFile() && file2.isFile())
						return 0;
					else if (file1.isDirectory() && file2.isFile())
						return -1;
					else
						return 0;
				}
			});
		else
			temp = new File[0];
		return temp;

	}
	
	/**
	 * Depth-first: any file that survived the filter is an image, so the first one found at any
	 * depth returns true; e.g. f/a/b/x.png is found through hasPic(a) and then hasPic(b).
	 */
	public boolean hasPic(File f){
		File[] temp = f.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else {
					String name = file.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						long currSize = file.length();
						AWLog.i("FILE name:" + file.getName() + ">>>>size :" + currSize);
						if (currSize <= MAX_ATTACHMENT_UPLOAD_SIZE)// return imgs up to 4m
							return true;
						else
							return false;
					}
				}
				return false;
			}
		});
		if(temp != null && temp.length > 0){
			for(File tmp : temp){
				if(!tmp.isDirectory())
					return true;
				else if(hasPic(tmp))
					return true;
			}
		}
		return false;
	}
}
