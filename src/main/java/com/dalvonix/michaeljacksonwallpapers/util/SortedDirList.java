/*
 * Lists a directory's subdirectories and image files (.png, .jpg, .jpeg in any letter case, no
 * larger than 4 MiB), with directories ordered before files. hasPic walks a tree depth-first to
 * check whether it holds at least one such image. The no-argument constructor points at the
 * external storage root, while the File and String constructors create the directory if it is
 * missing.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	private File path;
	String[] list;
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; larger images are left out of both listings.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	
	public SortedDirList(File path) {
		this.path = path;
		this.path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}
	
	public File[] litFile() {

		// listFiles returns null when path is not a readable directory, which is handled after the
		// sort.
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return true;
				}
				String name = pathname.getName().toLowerCase();
				if(name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg")){
					long l = pathname.length();
					AWLog.i("FILE name:"+pathname.getName()+">>>>"+"size :" + l);
					return l<= MAX_ATTACHMENT_UPLOAD_SIZE;
				}
				return false;
			}
			
		});

		if (temp != null && temp.length > 0) {
			// The comparator only separates directories from files; Arrays.sort is stable for
			// objects, so entries of the same kind keep the order in which listFiles returned
			// them.
			Arrays.sort(temp, new Comparator<File>() {

				public int compare(File file, File file2) {
					// 目录排在文件前面
					if (file.isFile() && file2.isDirectory()) {
						return 1;

					} else if (file.isFile() && file2.isFile()) {

						return 0;

					} else if (file.isDirectory() && file2.isFile()) {

						return -1;
					}

					return 0;
				}

			});
		} else
			temp = new File[0];

		return temp;

	}
	
	public boolean hasPic(File obj){
		
		File[] temp = obj.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()){
					return true;
				}
				String name = pathname.getName().toLowerCase();
				if(name.endsWith(".png")||name.endsWith(".jpg")||name.endsWith(".jpeg")){
					long l = pathname.length();
					AWLog.i("FILE name:"+pathname.getName()+">>>>"+"size :" + l);
					return l<= MAX_ATTACHMENT_UPLOAD_SIZE;
				}
				return false;
			}
			
		});
		
		// Returns on the first qualifying image found; a tree made only of empty subdirectories,
		// or one whose images are all too large, gives false.
		if(temp != null&&temp.length > 0){
			for(File f:temp){
				if(!f.isDirectory()){
					return true;
				}else{
					if(hasPic(f)){
						return true;
					}
				}
			}
				
		}
		
		return false;
	}
	
	
	
}
