/*
 * Lists a folder's subfolders and image files for display, and checks whether a folder tree holds
 * any image. Both methods use the same filter: every directory passes, and a .png, .jpg or .jpeg
 * file passes only if its size is at most MAX_ATTACHMENT_UPLOAD_SIZE bytes. litFile puts
 * directories first and returns an empty array, not null, when nothing matches.
 */
package com.dalvonix.meganfoxwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 得到所要的list文件夹，用于将文件夹列表展现在GridView上。
 */
public class SortedDirList {

	/**
	 * 4 * 1024 * 1024 is 4194304 bytes; a file of exactly that size is still accepted.
	 */
	final static public int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

	private File path;
	String[] list;

	public SortedDirList(File path) {
		this.path = path;
		// 不存在就创建一个
		path.mkdirs();

	}

	/**
	 * Unlike the File constructor, this one does not create the directory.
	 */
	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));
	}

	/**
	 * 过滤出所要文件结果，文件夹排在图片前面
	 * 
	 * @return
	 */
	public File[] litFile() {
		// listFiles returns null when the path is not a readable directory, and that case falls
		// through to the empty array below.
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {

					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {

						long normal = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ normal);
						// 小于4M
						return (normal <= MAX_ATTACHMENT_UPLOAD_SIZE);
					}

					return false;
				}
			}

		});
		if (temp != null && temp.length > 0) {
			File[] sortFiles = temp;
			// Arrays.sort on objects is stable, so entries of the same kind keep the order that
			// listFiles returned.
			Arrays.sort(sortFiles, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					if (file1.isFile() && file2.isDirectory()) {
						return 1;
					} else if (file1.isFile() && file2.isFile()) {
						return 0;
					} else if (file1.isDirectory() && file2.isFile()) {
						return -1;
					}
					return 0;
				}

			});
		} else {
			temp = new File[0];
		}
		return temp;
	}

	/**
	 * Searches depth first and returns true at the first accepted image file, recursing into each
	 * subdirectory; an empty or unreadable folder gives false.
	 */
	public boolean hasPic(File path) {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {

					String filename = pathname.getName().toLowerCase();
					if (filename.endsWith(".png") || filename.endsWith(".jpg")
							|| filename.endsWith(".jpeg")) {

						long normal = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ normal);
						// 小于4M
						return (normal <= MAX_ATTACHMENT_UPLOAD_SIZE);
					}

					return false;
				}
			}

		});
		if (temp != null && temp.length > 0) {
			for (File file : temp) {
				if (!file.isDirectory()) {
					return true;
				} else {
					if (hasPic(file)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

}
