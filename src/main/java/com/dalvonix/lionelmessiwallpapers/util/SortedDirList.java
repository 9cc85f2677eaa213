/*
 * Lists the image files and subfolders of one folder, folders first, and tests whether a folder
 * tree holds any image. An image here is a file named .png, .jpg or .jpeg in any letter case whose
 * size is at most MAX_ATTACHMENT_UPLOAD_SIZE. litFile and hasPic apply the same filter, so they
 * agree on what counts as a picture.
 */
package com.dalvonix.lionelmessiwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
    private File path;
    String[] list;

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; a file of exactly that size still passes the <= test.
     */
    public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

    public SortedDirList(File path) {
        this.path = path;
        // The File and String constructors create the folder and its parents; the no-argument one
        // does not.
        this.path.mkdirs();
    }

    public SortedDirList() {
        path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String path) {
        this(new File(path));
    }

    public File[] litFile() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean isaccept = false;
                // Folders pass with no check of their contents, so litFile lists empty ones too.
                if (pathname.isDirectory()) {
                    isaccept = true;
                } else {
                    String fname = pathname.getName().toLowerCase();
                    if (fname.endsWith(".png") || fname.endsWith(".jpg")
                            || fname.endsWith(".jpeg")) {
                        long fsize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
                                + fsize);
                        if (fsize <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            isaccept = true;
                        }
                    }
                }
                return isaccept;
            }
        };
        // listFiles gives null when path is not a readable folder; that case and an empty listing
        // both return an empty array.
        File[] temp = this.path.listFiles(fileFilter);
        if (temp != null && temp.length > 0) {
            // Folders go ahead of files; Arrays.sort on objects is stable, so entries of one kind
            // keep the listFiles order, which File does not define.
            Arrays.sort(temp, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    int result = 0;
                    if (o1.isFile() && o2.isDirectory()) {
                        result = 1;
                    } else if (o1.isFile() && o2.isFile()) {
                        result = 0;
                    } else if (o1.isDirectory() && o2.isFile()) {
                        result = -1;
                    }
                    return result;
                }
            });
        } else {
            temp = new File[] {};
        }
        return temp;
    }

    /**
     * Searches depth-first and returns at the first image file at any depth. Example: a folder
     * holding only a subfolder with a 5 MB .jpg gives false, because the filter drops that file.
     */
    public boolean hasPic(File cur) {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean isaccept = false;
                if (pathname.isDirectory()) {
                    isaccept = true;
                } else {
                    String fname = pathname.getName().toLowerCase();
                    if (fname.endsWith(".png") || fname.endsWith(".jpg")
                            || fname.endsWith(".jpeg")) {
                        long fsize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :"
                                + fsize);
                        if (fsize <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            isaccept = true;
                        }
                    }
                }
                return isaccept;
            }
        };
        File[] temp = cur.listFiles(fileFilter);
        if (temp != null && temp.length > 0) {
            for (File t : temp) {
                if (!t.isDirectory()) {
                    return true;
                } else if (hasPic(t)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
