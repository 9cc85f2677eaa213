/*
 * Lists a directory's subfolders and image files for browsing. It keeps .png, .jpg and .jpeg files
 * no larger than 4 MB and places folders before files. hasPic applies the same filter recursively
 * to tell whether a folder holds any such image at any depth. The constructor's path is the root
 * for litFile, while hasPic takes its own folder.
 */
package com.dalvonix.taylorlautnerwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	//4M
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	private File path;
	public SortedDirList(File path){
		this.path = path;
		// Creates the folder and any missing parents so that the path can be listed.
		path.mkdirs();
	}
	public SortedDirList(){
		path = Environment.getExternalStorageDirectory();
	}
	public SortedDirList(String path){
		this(new File(path));
	}
	public File[] litFile(){
		File[] temp = path.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					//如果是文件夹，则返回true
					return true;
				}else{
					//文件则判断后缀是
					String name = pathname.getName().toLowerCase();
					if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						// Files over 4,194,304 bytes are dropped; a file of exactly that size is
						// kept.
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}else{
						return false;
					}
				}
			
			return false;
			}});
		// listFiles returns null when the path cannot be listed; that case and an empty result
		// both become an empty array, so callers never receive null.
		if(temp!=null && temp.length>0){
			
			Arrays.sort(temp, new Comparator<File>(){
				@Override
				public int compare(File o1, File o2) {
					int r = 0;
					
					if(o1.isFile() && o2.isDirectory()){
						r = 1;
					}
					if(o1.isFile() && o2.isFile()){
						r = 0;
					}
					if(o1.isDirectory() && o2.isFile()){
						
						r = -1;
					}
					
					return r;
				}
	    	});
		}else{
			temp = new File[]{};
		}
		return temp;
	}
	
	public boolean hasPic(File path){
		File[] temp = path.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					//如果是文件夹，则返回true
					return true;
				}else{
					//文件则判断后缀是
					String name = pathname.getName().toLowerCase();
					if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
						if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
							return true;
						}
					}else{
						return false;
					}
				}
			return false;
			}});
		if(temp!=null && temp.length>0){
			for(File f : temp){
				if(!f.isDirectory()){
					return true;
				}
				else if(hasPic(f)){
					return true;
				}
			}
		}
		return false;
	}
	
}
