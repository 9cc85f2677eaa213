/*
 * Lists a directory's subdirectories and image files no larger than 4 MiB, directories first, and
 * checks a tree for any such image. An image is a .png, .jpg or .jpeg name matched
 * case-insensitively, and both methods apply the same filter.
 */
package com.dalvonix.funnycatwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList{
	// File member gives information about a particular file/directory.
	private File path ;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly this size still passes the filters.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4*1024*1024;

	public SortedDirList(File path) {
		this.path = path;
		// Creates the directory and any missing parents; the no-argument constructor uses the
		// external storage root without this step.
		path.mkdirs();
	}
	
	public SortedDirList() {
		path  = Environment.getExternalStorageDirectory() ;
	}
	
	public SortedDirList(String path){
		this(new File(path));
	}

	//过滤文件集合，目录优先排序
	public File[] litFile() {
		File[] temp	= path.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg"))
					{
						long size  = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}
				}
				return false;
			}});
		if(temp!=null&&temp.length>0){
			// Directories sort ahead of files; Arrays.sort on objects is stable, so order within
			// each group stays as listFiles returned it.
			Arrays.sort(temp, new Comparator<File>() {
				public int compare(File object1, File object2) {
					if(object1.isFile() && object2.isDirectory()){
						return 1;
					} else if(object1.isFile() && object2.isFile()){
						return 0;
					} else if(object1.isDirectory() && object2.isFile()){
						return -1;
					}
					return 0;
				}});
		}else {
			// listFiles gives null when the path is not a directory or cannot be read; callers get
			// an empty array instead.
			temp = new File[0];
		}
	    return temp; 	 
	}
	
	public boolean hasPic(File paths){
		FileFilter fileFilter = new FileFilter(){
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg"))
					{
						long size  = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}
				}
				return false;
			}};
		File[] temp	= paths.listFiles(fileFilter);
		if(temp!=null&&temp.length>0){
			// Depth-first: returns true at the first image file, else descends into each
			// subdirectory until one yields an image, e.g. a/b/c.jpg makes hasPic(a) true through
			// hasPic(b); false if none does.
			for (File tempFile : temp) {
				if(!tempFile.isDirectory()){
					return true;
				}
				else{
					boolean hasPic = hasPic(tempFile);
					if(hasPic) {return hasPic;}
				}
			}
			return false;
		}else {
			return false;
		}
	}
}
