/*
 * Lists one directory's subfolders and image files with folders first, and checks recursively
 * whether a folder tree holds any image. Both methods use the same filter. Directories always
 * pass. Files pass only with a .png, .jpg or .jpeg name in any case and a size of at most 4 MiB.
 */
package com.dalvonix.lilwaynewallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	
	//这里设置壁纸上传图片大小为4M
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 1024 * 1024 * 4;
	String[] list;

	private File path ;
	
	
	public SortedDirList(File path){
		this.path = path;
		// Creates the directory and any missing parents; the no-argument constructor skips this
		// for external storage.
		path.mkdirs();
	}
	
	public SortedDirList(){
		this.path = Environment.getExternalStorageDirectory(); 
	}
	
	public SortedDirList(String path){
		this(new File(path));
	}
	
	
	public File[] litFile(){
		
		File[] temp = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else  {
					String fn = file.getName().toLowerCase();
					if(fn.endsWith(".png")||fn.endsWith(".jpg")||fn.endsWith(".jpeg")){
						
						long fs = file.length();
						
						AWLog.i("FILE name:"+ file.getName() +">>>>size :" +fs);
						// For example, a 5,000,000-byte jpg is rejected because the limit is
						// 4,194,304 bytes.
						return fs <=MAX_ATTACHMENT_UPLOAD_SIZE;
					}
				}
				return false;
			}
		});

		// 目录排在文件前面
		if (temp != null && temp.length > 0) {
			// Folders sort before files. Two folders or two files compare equal, and Arrays.sort
			// on objects is stable, so each group keeps its listFiles order.
			Arrays.sort(temp, new Comparator() {
				
				@Override
				public int compare(Object o1, Object o2) {
					
					File d1 = (File)o1;
					File d2 = (File)o2;
					
					if(d1.isFile()&&d2.isDirectory()){
						return 1;
					}else if(d1.isFile()&&d2.isFile()){
						return 0;
					}else if(d1.isDirectory()&&d2.isFile()){
						return -1;
					}else{
						return 0;
					}
				}
			});
			
		} else {
			// A null from listFiles for a missing or unreadable directory becomes an empty array,
			// so callers never receive null.
			temp = new File[0];
		}
		
		return temp;
	}
	
	
	public boolean hasPic(File pt){
		
		File[] temp = pt.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else  {
					String fn = file.getName().toLowerCase();
					if(fn.endsWith(".png")||fn.endsWith(".jpg")||fn.endsWith(".jpeg")){
						
						long fs = file.length();
						
						AWLog.i("FILE name:"+ file.getName() +">>>>size :" +fs);
						return fs <=MAX_ATTACHMENT_UPLOAD_SIZE;
					}
				}
				return false;
				}
		});

		if (temp != null && temp.length > 0) {
			// The first accepted file ends the search with true. A folder counts only if some file
			// somewhere beneath it was accepted.
			for (File c : temp) {
				if(c.isDirectory()){
					if(hasPic(c)){
						return true;
					}
					//目录且没有图片
					continue;
				}
				
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

}
