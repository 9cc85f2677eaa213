/*
 * Lists a directory's subdirectories together with its .png, .jpg and .jpeg files that are no
 * larger than MAX_ATTACHMENT_UPLOAD_SIZE. It also checks recursively whether a directory tree
 * holds such a picture. The File and String constructors create the directory with mkdirs, while
 * the no-argument constructor points at external storage and creates nothing. litFile sorts
 * directories ahead of files, and hasPic searches subdirectories depth first, stopping at the
 * first picture it finds.
 */
package com.dalvonix.nbawallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	private File path = null;
	String[] list;
	//4M size
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	
	
	public SortedDirList(File p) {
		path = p;
		// The result of mkdirs is ignored; if the directory cannot be made, listFiles later
		// returns null and litFile yields an empty array.
		p.mkdirs();
	}

	public SortedDirList() {
		path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String dirPath) {
		this(new File(dirPath));
	}

	/**
	 * 列出目录下的子目录和不超过4M的图片文件.<br>
	 * 目录排在文件之前.<br>
	 * @return File[] - 没有内容时返回空数组
	 */
	public File[] litFile() {

		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) {
					return true;
				}
				// The suffix test ignores case, so PHOTO.JPG passes. A picture of 4,194,304 bytes
				// is accepted, and one byte more is rejected.
				String n = pathname.getName().toLowerCase();
				if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
					if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
						return true;
					} else {
						return false;
					}
				}
				return false;
					
			}	
		});

		if (temp != null && temp.length > 0) {
			// The comparator ranks only a directory against a file, so two directories or two
			// files compare equal. Arrays.sort is stable for objects, so each group keeps the
			// order that listFiles gave, which is unspecified.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// 所有目录都在文件之上
					if (f1.isFile() && f2.isDirectory())
						return 1;
					if (f1.isFile() && f2.isFile())
						return 0;
					if (f1.isDirectory() && f2.isFile())
						return -1;
					return 0;
				}
			});
		}else{
			// A null from listFiles and an empty listing both become an empty array, so callers
			// never receive null.
			temp = new File[0];
		}
		return temp;
	}
	
	/**
	 * 查找目录及其子目录下是否含有图片文件.<br>
	 * @param path - 需要扫描的目录.
	 * @return boolean  - true : 含文件. | false : 不含文件
	 */
	public boolean hasPic(File path){
		// Uses the same filter as litFile, but it scans the argument rather than the field path.
		boolean f = false;
		File[] temp = path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				
				
				
				if (pathname.isDirectory()) {
					return true;
				}
				String n = pathname.getName().toLowerCase();
				if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) {
					long size = pathname.length();
					AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + size);
					if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});
		
		if (temp != null && temp.length > 0) {
			for(File f1 : temp){
				// Any accepted entry that is not a directory is a picture within the size limit,
				// so one is enough to answer true.
				if(!f1.isDirectory()){
					f = true;
					break;
				}
				// Recurses into the subdirectory; if it holds no accepted picture at any depth, it
				// returns false and the loop moves to the next entry.
				if(hasPic(f1)){
					f = true;
					break;
				}
			}
		}
		return f;
	}
}
