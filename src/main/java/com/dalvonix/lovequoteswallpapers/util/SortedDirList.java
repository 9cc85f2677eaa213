/*
 * Lists a directory's subfolders and image files, and checks whether a folder tree holds any
 * image. Both methods use the same filter: folders always pass, and .png, .jpg or .jpeg files,
 * matched case-insensitively, pass only at or below 4 MiB (4,194,304 bytes). litFile returns the
 * filtered entries with folders first; hasPic recurses depth-first through the accepted folders.
 * The path constructors create the folder with mkdirs, while the no-argument one uses external
 * storage as it is.
 */
package com.dalvonix.lovequoteswallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
 public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
 private File path;
 public SortedDirList(final File path) {
    this.path = path;
    path.mkdirs();
 }
 
 public SortedDirList() {
        this.path = Environment.getExternalStorageDirectory();
 }
 
 public SortedDirList(String path) {
    this(new File(path));
 }
 String[] list;
 
 public File[] litFile(){
	 File[] temp = this.path.listFiles(new FileFilter(){
	      @Override
	      public boolean accept(File file) {
	         if (file.isDirectory()){
	        	return true;
	         }
	         
	         String filename = file.getName().toLowerCase();
	         
	         if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
	        	 	// only load (attach) files of max. size
		            long length = file.length();
		            AWLog.i("FILE name:"+file.getName()+">>>>size :"+length);
		            if (length <= MAX_ATTACHMENT_UPLOAD_SIZE) { 
		               return true;
		            }
	            }
	            return false;
	         }
	   });
	   
	   // listFiles returns null when the path is not a readable directory; that case and an empty
	   // listing both yield an empty array, never null.
	   if (temp != null && temp.length > 0 ){
	        // Two folders also compare as 0, and Arrays.sort on objects is stable, so each group
	        // keeps the order that listFiles gave, which is itself unspecified.
	        Arrays.sort(temp, new Comparator<File>(){
	            public int compare(File file1, File file2){
	               int ret = 0;
	               if (file1.isFile() && file2.isDirectory()) {
	                  // Show directories above files
	                  ret = 1;
	               }
	               else if (file1.isFile() && file2.isFile()) {
	                  // Files keep their relative order
	                  ret = 0;
	               } 
	               else if (file1.isDirectory() && file2.isFile()) {
	                  // Show directories above files
	                  ret = -1;
	               }
	               return ret;
	            }
	       });
	   }else{
		   temp = new File[0] ;
	   }
	   return temp;
 }
 
 public boolean hasPic(File path){
	 File[] temp = path.listFiles(new FileFilter(){
	      @Override
	      public boolean accept(File file) {
	         if (file.isDirectory()){
	        	return true;
	         }
	         
	         String filename = file.getName().toLowerCase();
	         
	         if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
	        	 	// only load (attach) files of max. size
		            long length = file.length();
		            AWLog.i("FILE name:"+file.getName()+">>>>size :"+length);
		            if (length <= MAX_ATTACHMENT_UPLOAD_SIZE) { 
		               return true;
		            }
	            }
	            return false;
	         }
	   });
	   
	   if (temp != null && temp.length > 0 ){
		   for(File file:temp){
			   // Any non-folder entry has already passed the filter, so it is a qualifying image
			   // and ends the search at once.
			   if(!file.isDirectory()){
				  return true;
			   }
			   if(hasPic(file)){
				  return true;
			 }
		   }
		   return false;
	   }
	   return false;
 }
}
