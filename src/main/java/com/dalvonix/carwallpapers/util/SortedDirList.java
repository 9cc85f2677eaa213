/*
 * Lists a directory's subdirectories together with its PNG and JPEG images of at most 4 MiB, and
 * checks whether a directory tree holds any such image. litFile returns the filtered entries with
 * directories ahead of files and never returns null. hasPic walks subdirectories depth first and
 * stops at the first qualifying image. The no-argument constructor points at external storage
 * without creating anything; the other constructors create the directory if it is missing.
 */
package com.dalvonix.carwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image of exactly that size still passes the filter.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE =4 * 1024 * 1024;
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
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {

				boolean flag = false;
				if (file.isDirectory()) {
					return true;
				}
				String name = file.getName().toLowerCase();

				// The name was lowercased first, so "A.JPG" matches as well.
				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = file.length();
					AWLog.i("FILE name:"+file.getName()+">>>>size :"+size);
					flag = (size <= MAX_ATTACHMENT_UPLOAD_SIZE);
				}
				return flag;
			}
		};
		// listFiles gives null when path is not a readable directory; that case and an empty
		// listing both end in an empty array.
		File[] temp = path.listFiles(filter);
		if (temp != null && temp.length > 0)
			Arrays.sort(temp, new Comparator<File>() {
				public int compare(File file, File newFile) {
					if (file.isFile() && newFile.isDirectory())
						return 1;
					else if (file.isFile() && newFile.isFile()) {
						return 0;
					} else if (file.isDirectory() && newFile.isFile())
						return -1;
					else {
						return 0;
					}
				}
			});
		else {
			temp = new File[0];
		}
		return temp;
	}

	public boolean hasPic(File path) {
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {

				boolean flag = false;
				if (file.isDirectory()) {
					return true;
				}
				String name = file.getName().toLowerCase();

				if (name.endsWith(".png") || name.endsWith(".jpg")
						|| name.endsWith(".jpeg")) {
					long size = file.length();
					AWLog.i("FILE name:"+file.getName()+">>>>size :"+size);
					flag = (size <= MAX_ATTACHMENT_UPLOAD_SIZE);
				}
				return flag;
			}
		};
		File[] temp = path.listFiles(filter);
		if(temp!=null && temp.length>0){
			for(File f:temp){
				if(f.isDirectory()){
					// A subdirectory with no qualifying image returns false, and the loop moves on
					// to the next entry.
					if(hasPic(f)){
						return true;
					}
				}else{
					// The filter admits only directories and qualifying images, so any file
					// reaching this branch is a match.
					return true;
				}
				
			}
		}else{
			return false;
		}
		return false;
	}
}
