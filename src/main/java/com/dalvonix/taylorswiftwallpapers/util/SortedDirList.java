/*
 * Lists a directory for an image browser. litFile returns its subdirectories and its png, jpg or
 * jpeg files of at most 4,194,304 bytes, with directories first. hasPic reports whether a
 * directory tree holds any such image. The base path comes from a File, a path string, or external
 * storage by default, and only the File and String constructors create the directory.
 */
package com.dalvonix.taylorswiftwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/*
 * 获取指定文件列表
 */
public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; an image of exactly this size still passes both filters
	 * because the test is <=.
	 */
	public  final static int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;
	private File path;
	String[] list;

	public SortedDirList(File path){
		 this.path = path;
		 path.mkdirs();
	 }
	 
	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}
	 
	 public SortedDirList(String pathName){
		 this(new File(pathName));
	 }
	 // 过滤出目录和不超过大小限制的png/jpg/jpeg图片
	 public File[] litFile(){
		  File[] temp = path.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					boolean flag = false;
					
					if (pathname.isDirectory()) {
						flag = true;
					} else {
						String filename = pathname.getName().toLowerCase();
						if (filename.endsWith(".png")
								|| filename.endsWith(".jpg") || filename
										.endsWith(".jpeg")) {
								long size = pathname.length();
								AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
								if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
									flag = true;
								}
							
						}
					}
					
					
					return flag;
						
					}
			   });
		  if(temp!=null&&temp.length>0){
			  // 依据isFile判断为文件的排在目录列表后面
			  Arrays.sort(temp,new Comparator<File>(){
				   // Arrays.sort on objects is stable, so files and directories each keep the
				   // relative order listFiles gave them.
				   public int compare(File arg0,File arg1){
					   if(arg0.isFile()&&arg1.isDirectory())return 1;
					   else if(arg0.isFile()&&arg1.isFile())return 0;
					   else if(arg0.isDirectory()&&arg1.isFile())return -1;
					   else return 0;
				   }
			  });
		  }else{
			  // An empty or unlistable directory gives an empty array, never null, so callers can
			  // loop without a null check.
			  temp  = new File[0];
		  }
		  return temp;
	 }
	
	 /**
	  * Works on the path passed in, not the field. It recurses depth first and stops at the first
	  * qualifying image, so a tree holding only empty folders or oversize images returns false.
	  */
	 public boolean hasPic(File path) {
			boolean flag = false;
			 File[] temp = path.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					 boolean flag = false;
					
					if (pathname.isDirectory()) {
						flag = true;
					} else {
						String filename = pathname.getName().toLowerCase();
						if (filename.endsWith(".png")
								|| filename.endsWith(".jpg") || filename
										.endsWith(".jpeg")) {
							long size = pathname.length();
							AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
							if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
								flag = true;
							}
						}
					}
						
					return flag;
				}
			   });
			  if(temp!=null&&temp.length>0){
				  for (int i = 0; i < temp.length; i++) {
					  File pic = temp[i];
						if (!pic.isDirectory()) {
							flag = true;
							break;
						}else {
							boolean tmpflag = hasPic(pic);
							if (tmpflag) {
								flag = true;
								break;
							}
						}
			  }
			 
			  }else{
				  flag = false;
			  }
			  return flag;
		 }
}
