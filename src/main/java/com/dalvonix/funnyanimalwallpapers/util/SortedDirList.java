/*
 * Lists a directory for a picture browser. litFile returns its subdirectories and its .png, .jpg
 * and .jpeg files of at most 4 MiB, with directories first. hasPic searches a whole directory tree
 * for any such picture. Both apply the same filter, matching extensions case-insensitively. The
 * File and String constructors create the directory if it is missing, while the no-argument one
 * points at the external storage root and creates nothing.
 */
package com.dalvonix.funnyanimalwallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
    
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. A picture of exactly that size passes the filter, and one
     * byte more excludes it.
     */
    public final static int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;
    private File path;
    String[] list;

    public SortedDirList(File path) {
        this.path = path;
        // The mkdirs result is not checked. If the directory still does not exist, listFiles
        // returns null later and litFile yields an empty array.
        path.mkdirs();
    }

    public SortedDirList() {
        this.path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String path) {
        this(new File(path));
    }

    /**
     * list directories and pictures, directories first
     * @return []
     */
    public File[] litFile() {
        File[] temp = this.path.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // Directories are accepted without looking inside them, even empty ones; only
                // hasPic tells whether they hold pictures.
                if (file.isDirectory()) {
                    return true;
                }
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    long size = file.length();
                    AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);
                    return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
                } else {
                    return false;
                }

            }
        });
        // The sign of sort decides the grouping: a positive result places a file after a
        // directory.
        final int sort = 1;
     // sort
        if (null != temp && temp.length > 0) {
            // Arrays.sort on objects is stable, so within each of the two groups the order that
            // listFiles produced is kept. That order itself is not defined by File.listFiles.
            Arrays.sort(temp, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    int result = sort;
                    // For example, comparing photo.jpg with a folder returns 1, which places the
                    // file after the folder, while folder against file returns -1.
                    if (f1.isFile() && f2.isDirectory()) {
                        result = sort;

                    } else if (f1.isFile() && f2.isFile()) {
                        result = 0;
                    } else if (f1.isDirectory() && f2.isFile()) {
                        result = -result;

                    } else {
                        result = 0;
                    }
                    return result;
                }
            });
        } else {
            // A null listing (path is not a readable directory) and an empty one both become a
            // zero-length array, so callers never receive null.
            temp = new File[0];
        }
        return temp;
    }
    
    /**
     * whether the directory or any subdirectory holds a picture
     * @param path
     * @return boolean
     */
    public boolean hasPic(File path) {
        File[] temp = path.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    long size = file.length();
                    AWLog.i("FILE name:" + file.getName() + ">>>>size :" + size);
                    return size <= MAX_ATTACHMENT_UPLOAD_SIZE;
                } else {
                    return false;
                }

            }
        });
        // The search is depth-first. The first accepted file returns true at once, and a directory
        // is searched recursively; only a positive result stops the loop, so empty subdirectories
        // are passed over.
        if (null != temp && temp.length > 0) {
            for (File t : temp) {
                if (!t.isDirectory()) {
                    return true;
                } else {
                    boolean hasPic = hasPic(t);
                    if (hasPic) {
                        return true;
                    }
                }
            }
        }
        // Reached when the listing is null or empty, or when no file anywhere below passed the
        // filter.
        return false;
    }

}
