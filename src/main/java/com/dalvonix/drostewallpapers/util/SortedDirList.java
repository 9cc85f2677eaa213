/*
 * Lists a directory's subfolders and its PNG or JPEG images of at most 4 MiB, with folders sorted
 * ahead of images, and checks whether a folder tree holds any such image. litFile and hasPic apply
 * the same filter, and hasPic recurses into subfolders. The directory comes from a constructor: a
 * given path, created if missing, or the external storage root.
 */
package com.dalvonix.drostewallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

	private File path;
	String[] list;
	
	/**
	 * 4 × 1024 × 1024 = 4,194,304 bytes; an image of exactly that size is kept, one of 5,000,000
	 * bytes is skipped.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	public SortedDirList(File path) {
		this.path = path;
		path.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.isDirectory()) {
					result = true;
				} else {
					// Lower-casing makes the extension test case-insensitive, so PHOTO.JPG
					// matches.
					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png")
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {
						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"+size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							result = true;
						}						
					} else {
						result = false;
					}
				}
				return result;
			}
		});
		// directories first, then files
		if (null != temp && temp.length > 0) {
			// Arrays.sort on objects is stable, so within the folder group and the image group the
			// order returned by listFiles is kept.
			Arrays.sort(temp, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					int result = 0;
					if (file1.isFile() && file2.isDirectory()) {
						result = 1;
					} else if (file1.isFile() && file2.isFile()) {
						result = 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						result = -1;
					}
					return result;
				}
			});
		} else {
			// A null result from listFiles and an empty one both become an empty array, so callers
			// never receive null.
			temp = new File[0];
		}
		return temp;
	}

	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.isDirectory()) {
					result = true;
				} else {
					String filename = pathname.getName().toLowerCase();					
					if (filename.endsWith(".png")
							|| filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {						
							long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"+size);
						if(size <= MAX_ATTACHMENT_UPLOAD_SIZE){
							result = true;
						}
					} else {
						result = false;
					}
				}
				return result;
			}
		});

		if (null != temp && temp.length > 0) {
			for (File file : temp) {
				if (file.isDirectory()) {
					// Returns true on the first accepted image at any depth; a subfolder that is
					// empty or holds only rejected files is passed over.
					if (hasPic(file)) {
						return true;
					}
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
