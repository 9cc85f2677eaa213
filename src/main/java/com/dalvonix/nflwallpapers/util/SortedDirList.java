/*
 * Lists a folder's subdirectories and its PNG/JPEG images of at most 4 MiB, with directories
 * first. It also tests whether a folder tree holds any such image. litFile works on the path
 * chosen at construction, while hasPic takes any directory and recurses into its subfolders using
 * the same filter.
 */
package com.dalvonix.nflwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	private File path;
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image of exactly that size passes, and one byte more
	 * excludes it.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	public SortedDirList(File path){
		this.path = path;
		// Creates the folder and any missing parents; the no-argument constructor uses the
		// external storage root and does not create anything.
		path.mkdirs();
	}
	public SortedDirList(){
		path = Environment.getExternalStorageDirectory();
	}
	public SortedDirList(String pathName){
		this(new File(pathName));
	}
	public File[] litFile(){
		File[] temp = path.listFiles(new FileFilter() {	
			@Override
			public boolean accept(File chkfile) {
				boolean able;			
				if (chkfile.isDirectory()) {
					able = true;
				} else {
					// Lowercasing makes the extension test case-insensitive, so "A.JPG" is
					// accepted.
					String filename = chkfile.getName().toLowerCase();					
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = chkfile.length();
						AWLog.i("FILE name:" + chkfile.getName() + ">>>>size :" + size);
						if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
							able = false;
						} else {
							able = true;
						}
					} else {
						able = false;
					}

				}
				return able;
			}
	     });
		// listFiles returns null when path is not a readable directory. Both that case and an
		// empty listing become an empty array, so callers never get null.
		if(temp!=null && temp.length >0){
			// Directories sort before files, and two entries of the same kind compare equal.
			// Because Arrays.sort on objects is stable, those equal entries keep the order
			// listFiles gave.
			Arrays.sort(temp, new Comparator<File>(){
		    	public int compare(File f1, File f2){
		    		int returnValue = 0;
		    		if (f1.isFile() && f2.isDirectory()){
		    			returnValue = 1;				
		    		} 
		    		if (f1.isFile() && f2.isFile()){
		    			returnValue = 0;
		    		}
		    		if (f1.isDirectory() && f2.isFile()){
		    			returnValue = -1;
		    		} 
		    		return returnValue;
		    	}
		    });
		}else{
			temp = new File[0];
		}
		return temp;
	}
	
	public boolean hasPic(File dir){
		    File[] temp = dir.listFiles(new FileFilter() {	
				@Override
				public boolean accept(File chkfile) {
					boolean able;			
					if (chkfile.isDirectory()) {
						able = true;
					} else {
						String filename = chkfile.getName().toLowerCase();					
						if (filename.endsWith(".png") || filename.endsWith(".jpg")
								|| filename.endsWith(".jpeg")) {
							long size = chkfile.length();
							AWLog.i("FILE name:" + chkfile.getName() + ">>>>size :" + size);
							if (size > MAX_ATTACHMENT_UPLOAD_SIZE) {
								able = false;
							} else {
								able = true;
							}
						} else {
							able = false;
						}

					}
					return able;
				}
		     });
		    // Walks entries in listing order and recurses into each folder, returning true at the
		    // first image found anywhere below dir. An unreadable or empty folder yields false.
		    if(temp !=null && temp.length > 0){
		    	for(File f : temp){
		    		if(!f.isDirectory()){
		    			return true;
		    		}else{
		    			boolean b = hasPic(f);
		    			if(b == true){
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
