/*
 * Lists a directory's subfolders and its PNG, JPG or JPEG files up to MAX_ATTACHMENT_UPLOAD_SIZE,
 * with folders sorted before files. It also checks whether a folder tree holds at least one such
 * image. Both methods use the same file filter, and hasPic calls itself on each subfolder it
 * meets.
 */
package com.dalvonix.quoteswallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 用来过滤 文件夹或者文件 ，遍历图片库
 * 
 */
public class SortedDirList {

	String[] list;

	private File path = null;

	/**
	 * 4096 * 1024 = 4,194,304 bytes. A file of exactly that size still passes, because the filter
	 * rejects only sizes strictly greater.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4096 * 1024;

	public SortedDirList(File path) {
		this.path = path;
		 
		// Only this constructor creates the directory; the no-argument one uses the external
		// storage root as it is.
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
		  
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File temp[] = path.listFiles(
				new FileFilter() {

					public boolean accept(File pathname) {
						if (pathname.isDirectory()) {
							return true;
						} else {
							String name = pathname.getName().toLowerCase();
							// The extension is tested on the lowercased name, so "A.JPG" is kept;
							// other file types are dropped.
							if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
								long size = pathname.length();
								AWLog.i("FILE name:"+pathname.getName()+">>>>size :" +size);
								if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
									return false;
								} else {
									return true;
								}
							} else {
								return false;
							}
						}

					}

				});
		// listFiles gives null when path is not a readable directory. Both that case and an empty
		// listing end as an empty array, so callers never get null.
		if (temp != null && temp.length > 0) {
			// The comparator only splits folders from files. Arrays.sort on objects is stable, so
			// each group keeps the order listFiles returned.
			Arrays.sort(temp, new Comparator<File>() {

				public int compare(File s, File t1) {
					if (s.isFile() && t1.isDirectory()) {
						return 1;
					} else if (s.isFile() && t1.isFile()) {
						return 0;
					} else if (s.isDirectory() && t1.isFile()) {
						return -1;
					} else
						return 0;
				}

			});

		} else {
			temp = new File[0];
		}
		return temp;
	}

 
	public boolean hasPic(File pathf)
	{
		// Same filter as litFile. A folder whose listing is null or empty yields false.
		File temp[] = pathf.listFiles(
				new FileFilter() {

					public boolean accept(File pathname) {
						if (pathname.isDirectory()) {
							return true;
						} else {
							String name = pathname.getName().toLowerCase();
							if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
								long size = pathname.length();
								AWLog.i("FILE name:"+pathname.getName()+">>>>size :" +size);
								if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
									return false;
								} else {
									return true;
								}
							} else {
								return false;
							}
						}

					}

				});
		    if (temp != null && temp.length > 0) {
				// Returns true at the first accepted file, or at the first subfolder whose own
				// tree holds one; otherwise it walks every subfolder.
				for(File f :temp)
				{
					if (f.isDirectory())
					{
						if(hasPic(f))
						{
							return true;
						}
						
					}else{
							return true;
					}
					
				}
		 }
		   return false;
		
	}
	 
}
