/*
 * Lists a directory's subfolders and its .png, .jpg and .jpeg files of at most 4 MiB, folders
 * first, and tests recursively whether a folder tree holds any such image. The no-argument
 * constructor points at external storage without creating it; the other two create the directory
 * first. litFile and hasPic share the same filter, so a folder counts as having pictures only if a
 * nested file would also be listed.
 */
package com.dalvonix.ladygagawallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
    //4Mb
    public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
    String[] list;
    private File path = null;

    public SortedDirList(File path) {
        this.path = path;
        // The mkdirs result is ignored; if the directory cannot be made, listFiles later returns
        // null and litFile yields an empty array.
        path.mkdirs();
    }

    public SortedDirList() {
        path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String path) {
        this(new File(path));
    }

    public File[] litFile() {
        File[] temp = path.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean flag = false;
                if (pathname.isDirectory()) {
                    flag = true;
                } else {
                    String fName = pathname.getName().toLowerCase();
                    // Matching the lowercased name lets PHOTO.JPG through; no other extension
                    // passes.
                    if (fName.endsWith(".png") || fName.endsWith(".jpg")
                            || fName.endsWith(".jpeg")) {
                        long fileSize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
                                + fileSize);
                        flag = (fileSize <= MAX_ATTACHMENT_UPLOAD_SIZE);
                    }
                }
                return flag;
            }
        });

        if (temp != null && temp.length > 0) {
            // Folders sort before files and same-kind entries compare equal; Arrays.sort on
            // objects is stable, so each group keeps the order listFiles returned, which itself is
            // unspecified.
            Arrays.sort(temp, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    int ret = 0;
                    if (file1.isFile() && file2.isDirectory()) {
                        ret = 1;
                    } else if (file1.isFile() && file2.isFile()) {
                        ret = 0;
                    } else if (file1.isDirectory() && file2.isFile()) {
                        ret = -1;
                    }
                    return ret;
                }

            });
        } else {
            temp = new File[0];
        }
        return temp;
    }

    /**
     * Depth-first search that stops at the first qualifying image; an empty, unlistable or
     * image-free tree gives false.
     */
    public boolean hasPic(File file) {
        File[] temp = file.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean flag = false;
                if (pathname.isDirectory()) {
                    flag = true;
                } else {
                    String fName = pathname.getName().toLowerCase();
                    if (fName.endsWith(".png") || fName.endsWith(".jpg")
                            || fName.endsWith(".jpeg")) {
                        long fileSize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
                                + fileSize);
                        flag = (fileSize <= MAX_ATTACHMENT_UPLOAD_SIZE);
                    }
                }
                return flag;
            }
        });
        if (temp != null && temp.length > 0) {
            for (final File f : temp) {
                if (!f.isDirectory()) {
                    return true;
                } else {
                    if (hasPic(f)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
