/*
 * Lists a directory's subfolders and its image files, meaning .png, .jpg or .jpeg of at most
 * MAX_ATTACHMENT_UPLOAD_SIZE bytes, with folders sorted ahead of files. It can also check,
 * recursively, whether a folder holds any such image anywhere below it. Both listFiles and hasPic
 * apply the same filter.
 */
package com.dalvonix.christmastreepics.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes; a file of exactly this size passes, and one byte more is
	 * filtered out.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	private File path;
	String[] list;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the folder and any missing parents; the no-argument constructor does not do this
		// for external storage.
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}
	
	/**
	 * Never returns null: when listFiles gives null (path not a readable directory) or nothing
	 * passes the filter, the result is an empty array.
	 */
	public File[] litFile(){
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else {
					String name = f.getName().toLowerCase();
					if (!name.endsWith(".png") && !name.endsWith(".jpg")
							&& !name.endsWith(".jpeg")) {
						return false;
					}
					long size = f.length();
					AWLog.i("FILE name:"+f.getName()+">>>>size :"+size);
					if (size > MAX_ATTACHMENT_UPLOAD_SIZE)
						return false;
				}
				return true;
			}
		});
		if (temp != null && temp.length > 0) {
			/** sort the file list **/
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					if (file1.isFile() && file2.isDirectory()) {
						return 1;
					} else if (file1.isFile() && file2.isFile()) {
						return 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}else{
			temp = new File[0];
		}
		return temp;
	}
	
	/**
	 * Depth-first search that returns true at the first image found. A folder holding only
	 * subfolders is searched through them, and an empty or unreadable folder gives false.
	 */
	public boolean hasPic(File dic) {
		File[] temp = dic.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else {
					String name = f.getName().toLowerCase();
					if (!name.endsWith(".png") && !name.endsWith(".jpg")
							&& !name.endsWith(".jpeg")) {
						return false;
					}
					long size = f.length();
					AWLog.i("FILE name:"+f.getName()+">>>>size :"+size);
					if (size > MAX_ATTACHMENT_UPLOAD_SIZE)
						return false;
				}
				return true;
			}
		});
		if (temp != null && temp.length > 0) {
			for (File file : temp) {
				if(!file.isDirectory()){
					return true;
				}else{
					if(hasPic(file)){
						return true;
					}
				}
			}
			return false;
		}else{
			return false;
		}
	}
}
