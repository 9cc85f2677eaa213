/*
 * Lists a directory's subfolders and its image files, placing folders before files, and checks
 * recursively whether a folder tree holds any such image. The File constructor creates the
 * directory if it is missing, while the no-argument one points at external storage and creates
 * nothing. litFile and hasPic use the same filter: directories always pass, and a file passes only
 * with a .png, .jpg or .jpeg name in any case and a size within the cap.
 */
package com.dalvonix.christmasfatherpics.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 1024 * 1024 * 4 = 4,194,304 bytes. A file of exactly this size still passes.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;
	String[] list;
	private File path;
	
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
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) {
					return true;
				}
				String filename = pathname.getName().toLowerCase();	
				if (filename.endsWith(".png") || 
						filename.endsWith(".jpg") ||
						filename.endsWith(".jpeg")
						) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
					if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
						return true;
					}else{
						return false;
					}
				}
				return false;
			}

		});
		
		// listFiles returns null when path is not a readable directory. Both that case and an
		// empty listing become an empty array, so callers never get null.
		if(null != temp && temp.length > 0) {
			// Only splits folders from files. Arrays.sort on objects is stable, so each group
			// keeps the order listFiles gave.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File current, File other) {
					if (current.isFile() && other.isDirectory()) {
						return 1;
					} else if (current.isFile() && other.isFile()) {
						return 0;
					} else if (current.isDirectory() && other.isFile()) {
						return -1;
					}
					return 0;
				}

			});
		}else {
			temp = new File[0];
		}
		return temp;
	}
	
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) {
					return true;
				}
				String filename = pathname.getName().toLowerCase();
				if (filename.endsWith(".png") || filename.endsWith(".jpg")||filename.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
					if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
						return true;
					}else{
						return false;
					}
				}
				return false;
			}

		});
		// Depth-first: stops at the first image file found. A folder counts only if some folder
		// below it holds one, so a tree of empty folders gives false.
		if(null != temp && temp.length > 0){
			for(File f:temp) {
				if (!f.isDirectory()) {
					return true;
				}else {
					if(hasPic(f)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
