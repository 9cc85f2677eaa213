/*
 * Lists a directory's subdirectories and its image files (.png, .jpg or .jpeg in any letter case,
 * at most 4 MiB), with directories first. It also checks whether a directory tree holds any such
 * image. The File constructor creates the directory if it is missing, and the no-argument one uses
 * external storage without creating anything. litFile and hasPic apply the same filter, so a
 * folder is offered only if hasPic on it can find an image.
 */
package com.dalvonix.twilightwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	String[] list;
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly that size still passes, because the
	 * test is <=.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	
	public SortedDirList(File path){
		this.path = path;
		this.path.mkdirs();
	}
	
	public SortedDirList(){
		path=Environment.getExternalStorageDirectory();
	}
	
	public SortedDirList(String dir){
		this(new File(dir));
	}
	
	public File[] litFile(){
		File[] temp=path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				boolean flag = false;
				if(pathname.isDirectory()){
					flag = true;
				}else{
					String name = pathname.getName().toLowerCase();
					if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							flag = true;
						}
					}
				}
				return flag;
			}
			
		});
		// listFiles returns null when path is not a readable directory; both that case and an
		// empty listing give an empty array, so callers never receive null.
		if(temp!=null && temp.length>0){
			// directories first, then files
			Arrays.sort(temp,new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					// Two files or two directories compare as 0. Arrays.sort is stable for
					// objects, so each group keeps the order listFiles gave it.
					int flag=0;
					if(file1.isFile()&&file2.isDirectory()){
						flag=1;
					}else if(file1.isFile()&&file2.isFile()){
						
					}else if(file1.isDirectory()&&file2.isFile()){
						flag=-1;
					}
					return flag;
				}
				
			});
		}else{
			temp=new File[0];
		}
		return temp;
	}
	
	public boolean hasPic(File path){
		boolean flag = false;
		File[] temp=path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				boolean flag = false;
				if(pathname.isDirectory()){
					flag = true;
				}else{
					String name = pathname.getName().toLowerCase();
					if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							flag = true;
						}
					}
				}
				return flag;
			}
			
		});
		// An empty or unreadable directory falls through and returns false.
		if(temp != null && temp.length > 0){
			for(File f : temp){
				if(!f.isDirectory()){
					flag = true;
					break;
				}else{
					// Searches depth first and stops at the first image found; a subdirectory
					// without images lets the loop go on to the next entry.
					flag = hasPic(f);
					if(flag){
						break;
					}
				}
			}
		}
		return flag;
	}
}
