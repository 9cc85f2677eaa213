/*
 * Lists a folder's subfolders and its .png, .jpg and .jpeg files of at most 4 MiB, and tells
 * whether a folder tree holds any such picture. litFile filters the folder set at construction and
 * puts folders ahead of files. hasPic applies the same filter to whatever folder it is given and
 * descends into subfolders until it finds a file.
 */
package com.dalvonix.baseballwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	String[] list;
	private File path;
	public SortedDirList(File path) {
		this.path=path;
		// Only the File and String constructors create the folder; the no-argument one uses
		// external storage as it is.
		path.mkdirs();
	}
	public SortedDirList() {
		this.path=Environment.getExternalStorageDirectory();
	}
	public SortedDirList(String sdCardDir) {
		this(new File(sdCardDir));
	}
	public File[] litFile() {
		File[] temp=path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) return true;
				String filename = pathname.getName().toLowerCase();
				if((filename.endsWith(".png") || filename.endsWith(".jpg")||filename.endsWith(".jpeg"))) {
					long size=pathname.length();
					AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
					// The limit is 4 * 1024 * 1024 = 4,194,304 bytes, so a 5 MB jpg is left out.
					return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
				}
					return false;
			}
		});
		if(temp!=null&&temp.length>0) {
			// Arrays.sort on objects is stable, so folders move ahead of files while each group
			// keeps the order listFiles gave.
			Arrays.sort(temp,new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					// 目录排在文件的前面
					if (object1.isFile() && object2.isDirectory()) {
						return 1;
					} else if (object1.isFile() && object2.isFile()) {
						return 0;
					} else if (object1.isDirectory() && object2.isFile()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}else {
			// A missing or unreadable folder, where listFiles returns null, yields an empty array
			// instead of null.
			temp=new File[0];
		}
		return temp;
	}
	public boolean hasPic(File path) {
		File[] temp=path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) return true;
				String filename = pathname.getName().toLowerCase();
				if((filename.endsWith(".png") || filename.endsWith(".jpg")||filename.endsWith(".jpeg"))) {
					long size=pathname.length();
					AWLog.i("FILE name:"+pathname.getName()+">>>>size :"+size);
					return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
				}
					return false;
			}
		});
		if(temp!=null&&temp.length>0) {
			for(File f : temp) {
				if(!f.isDirectory()) return true;
				// The search goes depth first; an empty subfolder returns false and the loop moves
				// on to the next entry.
				if(hasPic(f)) return true;
			}
			return false;
		}else {
			return false;
		}
	}
}
