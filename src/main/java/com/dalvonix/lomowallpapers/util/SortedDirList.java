/*
 * Lists one directory's entries, keeping subdirectories and .png, .jpg or .jpeg files no larger
 * than MAX_ATTACHMENT_UPLOAD_SIZE, and puts directories before files. hasPic applies the same
 * filter recursively to tell whether a tree holds any such image. The root directory is fixed at
 * construction.
 */
package com.dalvonix.lomowallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists local directories and image files, directories first.
 * **/
public class SortedDirList {

	public SortedDirList()
	{
		// Uses the external storage root; unlike the File constructor, this one does not call
		// mkdirs.
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path)
	{
		this(new File(path));
	}

	public SortedDirList(File path)
	{
		this.path = path;
		// Creates missing parents too. The result is ignored, so a failed create shows up later as
		// an empty listing.
		path.mkdirs();
	}
	
	public File[] litFile()
	{
		File[] temp = path.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				boolean ret;
				if (pathname.isDirectory()){
					ret = true;
				}
				else{
					String name = pathname.getName().toLowerCase();
					// The extension check runs on the lowercased name, so PHOTO.JPG passes.
					if (name.endsWith(".png") || name.endsWith(".jpg")||name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							ret = true;
						}else{
							ret = false;	
						}
					}
					else{
						ret = false;
					}
				}
				return ret;
			}
		});
		if(temp !=null && temp.length>0){
			// Directories sort before files, and same-kind pairs return 0. Arrays.sort is stable
			// for objects, so entries keep their listFiles order within each group.
			Arrays.sort(temp,new Comparator<File>(){
				@Override
				public int compare(File f1, File f2) {
					
					if(f1.isFile() && f2.isDirectory()){
						return 1;
					}else if(f1.isFile() && f2.isFile()){
						return 0;
					}else if(f1.isDirectory() && f2.isFile()){
						return -1;
					}
					return 0;
				}
			});
		}else{
			// listFiles returns null for a path that is not a readable directory, so an empty
			// array is returned instead.
			temp = new File[0];
		}
		return temp;
	}
	
	/**
	 * Searches depth first and returns true at the first qualifying file at any depth. A
	 * subdirectory is searched fully before its later siblings, and the result is false when no
	 * level holds an image.
	 */
	public boolean hasPic(File path){
		File[] temp =  path.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				boolean ret;
				if (pathname.isDirectory()){
					ret = true;
				}
				else{
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")||name.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							ret = true;
						}else{
							ret = false;	
						}
					}
					else{
						ret = false;
					}
				}
				return ret;
			}
		});
		if(temp !=null && temp.length>0){
			for(File subfile:temp){
				if(subfile.isDirectory()){
					if(hasPic(subfile)){
						return true;
					}
				}else{
					return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}
	
	private File path;
	String[] list;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly that size is still accepted.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
}
