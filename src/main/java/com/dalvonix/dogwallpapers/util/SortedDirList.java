/*
 * Lists a directory's subdirectories and image files for browsing, and checks whether a directory
 * tree holds any image. Both methods use the same filter: directories pass, and so do .png, .jpg
 * or .jpeg files (case-insensitive) of at most 4 MiB. litFile lists one level of the stored path
 * and puts directories ahead of files. hasPic walks subdirectories recursively and stops at the
 * first qualifying file.
 */
package com.dalvonix.dogwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
     
	private  File path = null;
    
    /**
     * 4*1024*1024 = 4,194,304 bytes; a file of exactly that size still passes the filter.
     */
    public static final int  MAX_ATTACHMENT_UPLOAD_SIZE= 4*1024*1024;
    String[] list = null;

    public SortedDirList(File path) {
        this.path = path;
        // Creates the directory and any missing parents, and the result is ignored. The
        // no-argument constructor creates nothing.
        path.mkdirs();

    }
    
    public SortedDirList(){
    	path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String path) {
        this(new File(path));
    }
    
    public File[] litFile(){
        File[] temp = path.listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						boolean ret  = false;
		        		if(f.isDirectory()){
		        			 ret = true;
		        		}else{
		        			String name = f.getName().toLowerCase();
		        			if(name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg")){
		        				long size = f.length();
		        				AWLog.i("FILE name:"+f.getName()+">>>>size :"+size);
		        				if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
		        					ret = true;
		        				}
		        			}
		        		}
						return ret;
					}
					
				});
        
        
            File[] files = temp ;
            // listFiles gives null when the path is not a readable directory, so callers get an
            // empty array instead of null.
            if (files == null || files.length <= 0)
                return new File[0];
            // Sort directories before files
            Arrays.sort(files, new Comparator<File>() {
                // Two files or two directories compare equal. Because Arrays.sort on objects is
                // stable, each group keeps the order listFiles returned.
                public int compare(File a, File b) {
                    if (a.isFile() && b.isDirectory())
                        return 1;
                    if (a.isFile() && b.isFile())
                        return 0;
                    if (a.isDirectory() && b.isFile())
                        return -1;
                    return 0;
                }
            });
       
            return files;   
    
    }

    
    public boolean hasPic(File Dirs) {
        boolean ret  = false;
        File[] files = Dirs.listFiles(new FileFilter() {
        	@Override
        	public boolean accept(File f) {
        		boolean ret  = false;
        		if(f.isDirectory()){
        			 ret = true;
        		}else{
        			String name = f.getName().toLowerCase();
        			if(name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg")){
        				long size = f.length();
        				AWLog.i("FILE name:"+f.getName()+">>>>size :"+size);
        				if(size<=MAX_ATTACHMENT_UPLOAD_SIZE){
        					ret = true;
        				}
        			}
        		}
				return ret;
        	}
        	
        });
        
        if(files != null&&files.length>0){
        	for(File item:files){
        		// The filter lets through only directories and qualifying images, so any
        		// non-directory entry already proves a picture. Directories are searched
        		// depth-first, and an unreadable one counts as having none.
        		if(!item.isDirectory()){
        			ret = true;break;
        		}
        		else if(hasPic(item)){
        			ret = true;break;
        		}
        	}
        	
        }
	    return ret;   
	 
	}

}
