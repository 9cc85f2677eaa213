/*
 * Lists the folders and small image files (png, jpg or jpeg of at most 4 MB) in one directory,
 * folders first. It also checks recursively whether a folder tree holds at least one such image.
 * Both methods apply the same accept rule to each entry.
 */
package com.dalvonix.funnyanimewallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 1024*1024*4 = 4,194,304 bytes; a file of exactly this size still passes.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;
	private File path = null;
	String[] list;
	
	public SortedDirList(File path) {
		this.path = path;
		// Creates the folder and any missing parents; the no-argument constructor skips this and
		// points at the external storage root.
		path.mkdirs();
	}
	
	public SortedDirList(){
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}
	
	public File[] litFile() {
		// listFiles returns null for a non-directory or an unreadable one, and that case ends in
		// the empty-array branch below.
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean flag = false;
				if (pathname.isDirectory()) {
					flag = true;
				} else {
					String name = pathname.getName().toLowerCase();
					// The name is lowercased first, so ".JPG" matches too; files with other
					// extensions are rejected.
					boolean ext = (name.endsWith(".png") || name.endsWith(".jpg")|| name.endsWith(".jpeg"));
					if (ext) {
						//size to 4M
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						flag = size <= MAX_ATTACHMENT_UPLOAD_SIZE;	
					}
				}
				return flag;
			}
		});
		// directories before files
		if (null != temp && temp.length > 0) {
			// Only the kind is compared and equal kinds give 0. Because Arrays.sort is stable for
			// objects, the listFiles order is kept within folders and within files.
			Arrays.sort(temp, new Comparator<File>() {
				public int compare(File o1, File o2) {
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
		}else{
			// Never returns null: an empty or unreadable folder yields a zero-length array.
			temp=new File[0];
		}
		return temp;
	}
	
	public boolean hasPic(File path){
		// The parameter shadows the path field, so this looks at the given folder. The loop
		// returns true at the first accepted image, searching subfolders depth-first as they come,
		// and false only when the whole tree has none.
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean flag = false;
				if (pathname.isDirectory()) {
					flag = true;
				} else {
					String name = pathname.getName().toLowerCase();
					boolean ext = (name.endsWith(".png") || name.endsWith(".jpg")|| name.endsWith(".jpeg"));
					if (ext) {
						//size to 4M
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						flag = size <= MAX_ATTACHMENT_UPLOAD_SIZE;	
					}
				}
				return flag;
			}
		});
		if (null != temp && temp.length > 0) {
			for(File f:temp){
				if(f.isDirectory()){
					if(hasPic(f))
						return true;
				}else{
					return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}
}
