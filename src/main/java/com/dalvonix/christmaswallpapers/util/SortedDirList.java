/*
 * Lists one directory for a picture browser, keeping subdirectories plus .png, .jpg and .jpeg
 * files no larger than MAX_ATTACHMENT_UPLOAD_SIZE. litFile returns that listing with directories
 * ahead of files, and hasPic walks folders recursively to tell whether any accepted picture exists
 * below one. Both use the same filter rules, so a file litFile would show is one hasPic counts.
 * Only the File and String constructors create the directory.
 */
package com.dalvonix.christmaswallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {

    /**
     * 4 * 1024 * 1024 = 4194304 bytes; a file of exactly this size is still accepted.
     */
    public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

    String[] list;

    private File path;

    public SortedDirList(File path) {
        this.path = path;
        // Creates the directory and any missing parents; the boolean result is ignored, so a path
        // that cannot be created only shows up later as an empty listing.
        path.mkdirs();

    }

    /**
     * Unlike the File constructor, this one does not call mkdirs.
     */
    public SortedDirList() {
        this.path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String path) {
        this(new File(path));
    }

    /**
     * Returns an empty array, never null, when the directory is missing, unreadable or holds
     * nothing accepted, since listFiles gives null for a path it cannot list.
     */
    public File[] litFile() {
        File[] temp;

        temp = path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    boolean right = false;
                    // Lower-casing makes the extension test case-insensitive, e.g. PHOTO.JPG
                    // passes.
                    String file_name = pathname.getName().toLowerCase();

                    if ((file_name.endsWith(".png") || file_name.endsWith(".jpg") || file_name
                            .endsWith(".jpeg"))) {
                        right = true;

                        long fsize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + fsize);
                        // A matching extension alone is not enough: a 5 MB .jpg is rejected here.
                        if (fsize <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            right = true;
                        } else {
                            right = false;
                        }

                    } else {
                        right = false;
                    }

                    return right;
                }

            }

        }

        );

        if (null != temp && temp.length > 0) {

            Arrays.sort(temp, new Comparator<File>() {

                @Override
                public int compare(File object1, File object2) {
                    int result = 0;

                    // Only file-versus-directory pairs get a nonzero result, so directories come
                    // first and two files or two directories compare equal. Arrays.sort on objects
                    // is stable, so each group keeps the order listFiles returned.
                    if (object1.isFile() && object2.isDirectory()) {
                        result = 1;
                    } else if (object1.isFile() && object2.isFile()) {
                        result = 0;
                    } else if (object1.isDirectory() && object2.isFile()) {
                        result = -1;
                    }

                    return result;
                }
            });

        } else {
            temp = new File[0];
        }
        return temp;

    }

   
    /**
     * Depth-first search that returns true at the first accepted file at any depth, and false for
     * an empty tree or a path listFiles cannot read.
     */
    public boolean hasPic(File path) {
        File[] temp;

        temp = path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    // Directories pass the filter only so they can be searched; an empty one adds
                    // nothing to the result.
                    return true;
                } else {
                    boolean right = false;
                    String file_name = pathname.getName().toLowerCase();

                    if ((file_name.endsWith(".png") || file_name.endsWith(".jpg") || file_name
                            .endsWith(".jpeg"))) {
                        right = true;

                        long fsize = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName() + ">>>>size :" + fsize);
                        if (fsize <= MAX_ATTACHMENT_UPLOAD_SIZE) {
                            right = true;
                        } else {
                            right = false;
                        }

                    } else {
                        right = false;
                    }

                    return right;
                }

            }

        }

        );

        if (null != temp && temp.length > 0) {

            for (File file : temp) {
                if (file.isDirectory()) {

                    // A subtree without pictures does not stop the loop; the remaining entries are
                    // still checked.
                    if (hasPic(file)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }

        }

        return false;
    }

}
