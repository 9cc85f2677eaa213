/*
 * Lists a directory's subdirectories and its PNG, JPG and JPEG files of at most 4 MiB, and checks
 * recursively whether a directory tree holds any such picture. The File and String constructors
 * create the directory path, while the no-argument one points at external storage without creating
 * anything. litFile and hasPic use the same filter: every directory passes, and a file passes only
 * with an image extension and a size within the limit.
 */
package com.dalvonix.snowwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	
	/** 4M */
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4194304;
	String[] list;
	public SortedDirList(File _path){
		path = _path;
		path.mkdirs();
	}
	
    public SortedDirList() {
    	path = Environment.getExternalStorageDirectory();
    }
    public SortedDirList(String _path) {
    	this(new File(_path));
    }
    
    public File[] litFile(){
    	File[] temp = path.listFiles(new FileFilter() {
    		
			@Override
			public boolean accept(File pathname) {
				boolean r_f = false;
				if(pathname.isDirectory()){
					//directory accept
					r_f = true;
				} else { 
					//File only accept (jpg,png) files and max size 4M
					String fname = pathname.getName().toLowerCase();
					if(fname.endsWith(".png") || fname.endsWith(".jpg") || fname.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:"+ pathname.getName()+">>>>size :" + size); 
						// The limit is 4 × 1024 × 1024 = 4194304 bytes. A file of exactly that
						// size passes, and one byte more is rejected.
						r_f = (size <= MAX_ATTACHMENT_UPLOAD_SIZE) ? true:false;
					}
				}
				return r_f;
			}
        	
        });
    	if(temp != null && temp.length > 0 ){
            // Directories sort ahead of files, while two directories or two files compare equal.
            // Arrays.sort on objects is stable, so each group keeps the order listFiles gave.
            Arrays.sort(temp,  new Comparator<File> (){
            	public int compare(File o1, File o2) {
            		if(o1.isFile() && o2.isDirectory())
            			//is file Greater than directory
            			return 1;
            		else if(o1.isFile() && o2.isFile())
            			//is file equals file
            			return 0;
            		else if(o1.isDirectory() && o2.isFile())
            			//directory less than file
            			return -1;
            		return 0;
            	}
            	});
    	} else {
    		// A null listFiles result, from a path that is not a listable directory, becomes an
    		// empty array so callers get no null.
    		temp = new File[0];
    	}

    	return temp;
    }
    
	/**
	 * Whether the directory or one of its subdirectories contains an accepted picture.
	 * @param temp
	 */
    public boolean hasPic(File temp) {
    	File[] files = temp.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				boolean r_f = false;
				if(pathname.isDirectory()){
					//directory accept
					r_f = true;
				} else { 
					//File only accept (jpg,png) files and max size 4M
					String fname = pathname.getName().toLowerCase();
					if(fname.endsWith(".png") || fname.endsWith(".jpg") || fname.endsWith(".jpeg")){
						long size = pathname.length();
						AWLog.i("FILE name:"+ pathname.getName()+">>>>size :" + size); 
						r_f = (size <= MAX_ATTACHMENT_UPLOAD_SIZE) ? true:false;
					}
				}
				return r_f;
			}
		});
    	if(files!=null && files.length > 0) {
    		for(File f:files) {
    			// Any file that got through the filter is an accepted picture, so it ends the
    			// search at once. Subdirectories are searched depth-first in listing order.
    			if(!f.isDirectory()) {
    				return true;
    			} else if(hasPic(f)) {
    				return true;
    			}
    		}
    	} else {
    		// An empty directory, or one that cannot be listed, holds no picture.
    		return false;
    	}
    	return false;
    }
}
