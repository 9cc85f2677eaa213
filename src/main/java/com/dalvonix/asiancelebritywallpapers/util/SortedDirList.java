/*
 * Lists a folder's subfolders and its .png, .jpg and .jpeg files of at most 4 MiB, with folders
 * sorted first. It also checks recursively whether a folder tree holds any such picture. Both
 * methods use the same filter, so a change to the accepted extensions or the size limit must be
 * made in both.
 */
package com.dalvonix.asiancelebritywallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly this size still passes.
	 */
	public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
	private File path;
	String[] list;

	public SortedDirList(File pa) {
		this.path = pa;
		// Only this constructor creates the folder; the no-argument one uses the external storage
		// root as it is.
		pa.mkdirs();
	}

	public SortedDirList() {
		this.path = Environment.getExternalStorageDirectory();
	}

	public SortedDirList(String path) {
		this(new File(path));

	}

	public File[] litFile() {
		File[] temp = path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {

						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							return true;
						}

					}
				}
				return false;
			}
		});

		// directories first
		if (temp != null && temp.length > 0)
			Arrays.sort(temp, new Comparator<File>() {
				// Folders sort before files and equal kinds compare as 0; Arrays.sort on objects
				// is stable, so each group keeps the order listFiles gave.
				public int compare(File f1, File f2) {
					if ((f1).isFile() && (f2).isDirectory())
						return 1;
					else if ((f1).isFile() && (f2).isFile())
						return 0;
					else if ((f1).isDirectory() && (f2).isFile())
						return -1;

					return 0;
				}
			});
		else
			temp = new File[0];
		return temp;
	}

	public boolean hasPic(File pathFile) {

		File[] temp = pathFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else {
					String name = pathname.getName().toLowerCase();
					if (name.endsWith(".png") || name.endsWith(".jpg")
							|| name.endsWith(".jpeg")) {

						long size = pathname.length();
						AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
								+ size);
						if (size <= MAX_ATTACHMENT_UPLOAD_SIZE) {
							return true;
						}

					}
				}
				return false;
			}
		});

		// Returns true at the first accepted image file and descends into each subfolder in turn;
		// an empty folder gives false.
		if (temp != null && temp.length > 0) {
			for (File file : temp) {
				if (!file.isDirectory())
					return true;
				else {
					if (hasPic(file))
						return true;
				}
			}
			return false;

		} else
			return false;

	}

}
